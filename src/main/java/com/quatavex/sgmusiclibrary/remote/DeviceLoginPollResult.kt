/*
 * The answers a single account-login confirmation poll can produce.
 */
package com.quatavex.sgmusiclibrary.remote

enum class DeviceLoginPollResult {
    PENDING,
    CONFIRMED,
    DECLINED,
    EXPIRED,
    UNKNOWN
}
