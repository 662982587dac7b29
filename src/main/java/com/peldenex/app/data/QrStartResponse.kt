package com.peldenex.app.data

import kotlinx.serialization.Serializable

/** A QR sign-in of this signed-out device: a signed-in device approves challengeId with code. */
@Serializable
data class QrStartResponse(
    val ok: Boolean,
    val challengeId: String,
    val code: String,
)
