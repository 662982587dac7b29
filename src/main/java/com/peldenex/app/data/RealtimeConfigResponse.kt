/*
 * Serializable response with status, url and auth, where events is empty when the field is
 * missing.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable data class RealtimeConfigResponse(
    val ok: Boolean,
    val url: String,
    val auth: String,
    val events: List<String> = emptyList(),
)
