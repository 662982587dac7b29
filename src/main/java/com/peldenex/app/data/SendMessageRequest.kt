/*
 * Describes a message to send; all three fields default to null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val body: String? = null,
    val mediaIds: List<String>? = null,
    val replyToMessageId: String? = null,
)
