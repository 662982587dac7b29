/*
 * Serializable pair of a challengeId and the code submitted against it.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryPasswordVerifyRequest(
    val challengeId: String,
    val code: String,
)
