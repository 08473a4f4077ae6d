/*
 * The outcome of the initial account-login request: a pending confirmation id or an error message.
 */
package com.quatavex.sgmusiclibrary.remote

sealed class DeviceLoginResult {
    data class Pending(val confirmationId: Int) : DeviceLoginResult()
    data class Failed(val message: String) : DeviceLoginResult()
}
