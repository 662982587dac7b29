/*
 * Holds a boolean ok flag and a ChatDto, serializable through kotlinx.serialization.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateChatResponse(
    val ok: Boolean,
    val chat: ChatDto,
)
