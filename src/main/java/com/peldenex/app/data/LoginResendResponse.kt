package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResendResponse(
    val ok: Boolean,
    val resendAfter: Int,
)
