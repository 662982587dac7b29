/*
 * Response shape for the chat list; a missing chats field decodes as empty.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatsResponse(
    val ok: Boolean,
    val chats: List<ChatDto> = emptyList()
)
