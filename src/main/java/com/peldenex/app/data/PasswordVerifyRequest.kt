/*
 * Serializable body pairing a challenge identifier with the code submitted for it.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordVerifyRequest(
    val challengeId: String,
    val code: String,
)
