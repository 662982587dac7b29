/*
 * Serializable reply with an ok flag and a resend delay, but no challenge identifier.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailSendNewResponse(
    val ok: Boolean,
    val resendAfter: Int,
)
