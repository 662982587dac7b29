/*
 * Same shape as the current-email request: a challenge id plus its code, and both must be present
 * to decode.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyNewRequest(
    val challengeId: String,
    val code: String,
)
