package com.peldenex.app.core

object ApiConfig {
    private val rawBaseUrl = "https://app-backend.example"

    // baseUrl всегда оканчивается на "/"
    val baseUrl: String = if (rawBaseUrl.endsWith("/")) rawBaseUrl else "$rawBaseUrl/"

    /**
     * Timeout in milliseconds: 15_000 is 15 seconds.
     */
    const val DEFAULT_TIMEOUT_MS = 15_000L
}
