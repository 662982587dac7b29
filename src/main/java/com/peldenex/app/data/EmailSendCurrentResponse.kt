/*
 * Serializable reply holding an ok flag, a challenge identifier and a resend delay.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailSendCurrentResponse(
    val ok: Boolean,
    val challengeId: String,
    val resendAfter: Int,
)
