/*
 * Serializable request payload for creating a chat, carrying members, display details, visibility
 * and permissions; every field except memberIds has a default, so callers must supply only the
 * member list.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization's default Json settings, properties still at their default values are
 * left out of the encoded output unless encodeDefaults is enabled.
 */
@Serializable
data class CreateChatRequest(
    val title: String? = null,
    val kind: String = "direct",
    val memberIds: List<String>,
    val description: String = "",
    val avatarUrl: String = "",
    val coverUrl: String = "",
    val isPublic: Boolean = false,
    val publicSlug: String = "",
    val historyVisible: Boolean = true,
    val topicsEnabled: Boolean = false,
    val reactionsMode: String = "all",
    val permissions: ChatPermissionsDto = ChatPermissionsDto()
)
