package com.peldenex.app.data

import kotlinx.serialization.Serializable

/** token is sent once the sign-in is approved. */
@Serializable
data class QrStatusResponse(
    val ok: Boolean,
    val approved: Boolean,
    val token: String? = null,
)
