/*
 * Serializable reply to a recovery send; none of its four fields has a default, so each must be
 * present when decoded.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryPasswordSendResponse(
    val ok: Boolean,
    val challengeId: String,
    val resendAfter: Int,
    val maskedEmail: String
)
