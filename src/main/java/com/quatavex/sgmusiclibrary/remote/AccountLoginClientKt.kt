package com.quatavex.sgmusiclibrary.remote

import okhttp3.MediaType.Companion.toMediaType

/** The system property "sgmusiclibrary.accountApiBaseUrl" points it elsewhere (the stand-in, here). */
internal val ACCOUNT_API_BASE_URL: String
    get() = System.getProperty("sgmusiclibrary.accountApiBaseUrl") ?: "https://accounts.example"

/**
 * The charset tells the server the body is sent as UTF-8.
 */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
