/*
 * Serializable class holding a single required field, the target chat id.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ForwardMessageRequest(
    val targetChatId: String,
)
