package com.quatavex.sgmusiclibrary.remote

import okhttp3.MediaType.Companion.toMediaType

internal const val ACCOUNT_API_BASE_URL = "https://accounts.example"

/**
 * The charset tells the server the body is sent as UTF-8.
 */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
