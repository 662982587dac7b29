package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResendRequest(val challengeId: String)
