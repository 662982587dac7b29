/*
 * Serializable request that pairs a challenge identifier with a new email address.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailSendNewRequest(
    val challengeId: String,
    val newEmail: String,
)
