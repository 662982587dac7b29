/*
 * Bundles a challenge id with a new password as one kotlinx-serializable object.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordCompleteRequest(
    val challengeId: String,
    val newPassword: String,
)
