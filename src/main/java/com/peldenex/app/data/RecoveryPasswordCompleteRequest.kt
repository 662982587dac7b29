/*
 * Serializable payload pairing a recovery challengeId with the chosen new password.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryPasswordCompleteRequest(
    val challengeId: String,
    val newPassword: String
)
