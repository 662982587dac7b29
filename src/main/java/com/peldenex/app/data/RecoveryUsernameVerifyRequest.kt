/*
 * Serializable payload pairing a challengeId with a code, both plain non-null strings.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryUsernameVerifyRequest(
    val challengeId: String,
    val code: String,
)
