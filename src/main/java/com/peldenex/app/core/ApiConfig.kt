package com.peldenex.app.core

import com.peldenex.app.BuildConfig

object ApiConfig {
    // The system property peldenex.baseUrl points the app at another server (the start command's).
    private val rawBaseUrl = System.getProperty("peldenex.baseUrl") ?: BuildConfig.API_BASE_URL

    // baseUrl всегда оканчивается на "/"
    val baseUrl: String = if (rawBaseUrl.endsWith("/")) rawBaseUrl else "$rawBaseUrl/"

    // version.json lives on the same server.
    val updateUrl: String = BuildConfig.UPDATE_URL.replace(BuildConfig.API_BASE_URL + "/", baseUrl)

    /**
     * Timeout in milliseconds: 15_000 is 15 seconds.
     */
    const val DEFAULT_TIMEOUT_MS = 15_000L
}
