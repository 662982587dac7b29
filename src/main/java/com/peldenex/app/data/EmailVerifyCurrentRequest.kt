/*
 * Holds a challenge id and the code entered for it, as one serializable request.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyCurrentRequest(
    val challengeId: String,
    val code: String,
)
