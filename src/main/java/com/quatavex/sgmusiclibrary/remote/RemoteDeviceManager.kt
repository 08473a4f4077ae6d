package com.quatavex.sgmusiclibrary.remote

/**
 * Milliseconds: 5_000 is 5 s between polls, 30_000 is 30 s.
 */
private const val ACCOUNT_LOGIN_POLL_INTERVAL_MS = 5_000L
private const val PAIRING_TIMEOUT_MS = 30_000L
