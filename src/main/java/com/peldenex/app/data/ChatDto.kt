/*
 * Holds one chat record for serialization, with every field except id given a default so that
 * partial payloads still decode.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatDto(
  val id: String,
  val title: String? = null,
  val kind: String = "direct",
  val created_by: String? = null,
  val created_at: String? = null,
  val last_message: String? = null,
  val last_message_at: String? = null,
  val members_count: Int? = null,
  val description: String = "",
  val isPublic: Boolean = false,
  val publicSlug: String = "",
  val historyVisible: Boolean = true,
  val topicsEnabled: Boolean = false,
  val reactionsMode: String = "all",
  val permissions: ChatPermissionsDto = ChatPermissionsDto(),
  val unreadCount: Int = 0,
  val peerUserId: String = "",
  val peerUsername: String = "",
  val peerFirstName: String = "",
  val peerLastName: String = "",
  val peerAvatarUrl: String? = null,
  val peerCoverUrl: String? = null,
  val peerAbout: String = "",
  val peerContacts: List<ProfileContactPayload> = emptyList(),
  val peerOnline: Boolean? = null,
  val peerLastSeenAt: String? = null,
)
