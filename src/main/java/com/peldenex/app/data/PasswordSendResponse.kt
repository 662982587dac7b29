/*
 * Serializable ok flag, challenge id and resendAfter count; all three are required, since none has
 * a default.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordSendResponse(
    val ok: Boolean,
    val challengeId: String,
    val resendAfter: Int,
)
