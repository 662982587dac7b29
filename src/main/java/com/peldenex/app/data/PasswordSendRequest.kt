/*
 * Serializable object whose only field, a challenge id, is optional and defaults to null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordSendRequest(
    val challengeId: String? = null,
)
