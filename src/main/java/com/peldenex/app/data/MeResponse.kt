/*
 * Serializable reply holding a success flag, session id and user details, with no token field.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val ok: Boolean, val sessionId: String, val user: UserDto)
