/*
 * Holds the decoded reply for one chat's message list, bundling the messages with the chat's
 * settings, permissions, member count and the peer's profile and presence.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, a property with a default may be absent from the input and then
 * takes that default; ok and chatId have none, so decoding fails when either is missing.
 */
@Serializable
data class MessagesResponse(
    val ok: Boolean,
    val chatId: String,
    val messages: List<MessageDto> = emptyList(),
    val description: String = "",
    val isPublic: Boolean = false,
    val publicSlug: String = "",
    val historyVisible: Boolean = true,
    val topicsEnabled: Boolean = false,
    val reactionsMode: String = "all",
    val permissions: ChatPermissionsDto = ChatPermissionsDto(),
    val membersCount: Int? = null,
    // Profile of the other party of the chat (the peer).
    val peerUserId: String = "",
    val peerUsername: String = "",
    val peerFirstName: String = "",
    val peerLastName: String = "",
    val peerAvatarUrl: String? = null,
    val peerCoverUrl: String? = null,
    val peerAbout: String = "",
    val peerContacts: List<ProfileContactPayload> = emptyList(),
    // Presence of the peer; null when not provided.
    val peerOnline: Boolean? = null,
    val peerLastSeenAt: String? = null,
)
