/*
 * Sends device-login requests to an account backend over HTTP and turns each reply into a result
 * value. login posts the credentials and device details as JSON and, on success, yields a pending
 * confirmation id. poll then fetches the status for that id and maps it to a poll result. Both
 * methods run blocking OkHttp calls on the IO dispatcher and share one client and one JSON parser.
 * An IOException becomes a result value rather than being thrown.
 */
package com.quatavex.sgmusiclibrary.remote

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The system property "sgmusiclibrary.accountApiBaseUrl" points it elsewhere (the stand-in, here). */
internal val ACCOUNT_API_BASE_URL: String
    get() = System.getProperty("sgmusiclibrary.accountApiBaseUrl") ?: "https://accounts.example"

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * HTTP client for the account backend's device-login endpoints.
 */
class AccountLoginClient(
    private val baseUrl: String = ACCOUNT_API_BASE_URL,
) {
    // callTimeout bounds the whole call, from connecting to reading the body, so a stalled server
    // yields an IOException after 10 seconds.
    private val client = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun login(
        email: String,
        password: String,
        deviceUuid: String,
        deviceName: String,
        requestedRole: String = "listener",
    ): DeviceLoginResult = withContext(Dispatchers.IO) {
        // JsonPrimitive renders each string quoted and escaped, so quotes or backslashes in the
        // email or password cannot break the JSON body.
        val body = """{"email":${JsonPrimitive(email)},"password":${JsonPrimitive(password)},""" +
            """"device_uuid":${JsonPrimitive(deviceUuid)},"device_name":${JsonPrimitive(deviceName)},""" +
            """"requested_role":${JsonPrimitive(requestedRole)}}"""
        val request = Request.Builder()
            .url("$baseUrl/api/v1/device-login")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val payload = parseJsonObject(response.body?.string())
                when (response.code) {
                    // A 200 reply whose body is missing, unparseable or lacks an integer
                    // confirmation_id still ends as Failed.
                    200 -> payload?.get("confirmation_id")?.jsonPrimitive?.intOrNull?.let {
                        DeviceLoginResult.Pending(it)
                    } ?: DeviceLoginResult.Failed("Unexpected response from server.")
                    401 -> DeviceLoginResult.Failed("Incorrect email or password.")
                    // The server's message field is preferred when present; the fixed text is only
                    // a fallback.
                    429 -> DeviceLoginResult.Failed(messageOrDefault(payload, "Too many attempts - try again later."))
                    else -> DeviceLoginResult.Failed(messageOrDefault(payload, "Unexpected error (${response.code})."))
                }
            }
        } catch (e: IOException) {
            DeviceLoginResult.Failed("Could not reach the server: ${e.message}")
        }
    }

    suspend fun poll(confirmationId: Int): DeviceLoginPollResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/v1/device-login/$confirmationId")
            .header("Accept", "application/json")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.code != 200) return@withContext DeviceLoginPollResult.UNKNOWN
                // Status strings must match exactly; a missing or unrecognised status also gives
                // UNKNOWN.
                when (parseJsonObject(response.body?.string())?.get("status")?.jsonPrimitive?.content) {
                    "pending" -> DeviceLoginPollResult.PENDING
                    "confirmed" -> DeviceLoginPollResult.CONFIRMED
                    "declined" -> DeviceLoginPollResult.DECLINED
                    "expired" -> DeviceLoginPollResult.EXPIRED
                    else -> DeviceLoginPollResult.UNKNOWN
                }
            }
        } catch (e: IOException) {
            DeviceLoginPollResult.UNKNOWN
        }
    }

    // Null text, malformed JSON or a non-object value all give null, which makes callers use their
    // default messages.
    private fun parseJsonObject(text: String?): JsonObject? =
        text?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }

    private fun messageOrDefault(payload: JsonObject?, default: String): String =
        payload?.get("message")?.jsonPrimitive?.content ?: default
}
