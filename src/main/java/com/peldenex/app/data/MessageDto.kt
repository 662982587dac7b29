/*
 * Holds one chat message as a serializable record, with snake_case server fields plus optional
 * local state, progress and error fields.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Only id, chat_id and sender_id are required when decoding; every other field falls back to its
 * default when absent.
 */
@Serializable
data class MessageDto(
    val id: String,
    val chat_id: String,
    val sender_id: String,
    val body: String? = null,
    val created_at: String? = null,
    val edited_at: String? = null,
    val reply_to_message_id: String? = null,
    val forward_from_message_id: String? = null,
    val forward_from_chat_id: String? = null,
    val attachments: List<AttachmentDto> = emptyList(),
    // Local state fields
    val localState: LocalMessageState? = null,
    val localProgress: Int? = null,
    val localError: String? = null
)
