/*
 * Serializable pair of an ok flag and an integer resendAfter, both required when decoding.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterSendCodeResponse(
    val ok: Boolean,
    val resendAfter: Int
)
