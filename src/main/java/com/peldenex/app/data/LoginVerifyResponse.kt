/*
 * Serializable reply to login verification, holding a success flag, token, session id and user
 * details.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginVerifyResponse(val ok: Boolean, val token: String, val sessionId: String, val user: UserDto)
