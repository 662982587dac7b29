/*
 * Serializable reply; ok, challengeId, resendAfter and maskedEmail have no defaults, so decoding
 * needs every field.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryUsernameSendResponse(
    val ok: Boolean,
    val challengeId: String,
    val resendAfter: Int,
    val maskedEmail: String,
)
