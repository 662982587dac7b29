/*
 * Serializable reply holding an ok flag, challengeId, resendAfter integer and maskedEmail string.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginStartResponse(
    val ok: Boolean,
    val challengeId: String,
    val resendAfter: Int,
    val maskedEmail: String
)
