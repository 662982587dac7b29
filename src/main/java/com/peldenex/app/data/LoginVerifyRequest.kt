/*
 * Serializable pair of challengeId and code, reusing the challengeId name and type from
 * LoginStartResponse.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginVerifyRequest(
    val challengeId: String,
    val code: String
)
