/*
 * Serializable record of a user's id, username, names, avatar and online presence.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Only id and username lack defaults, so decoding input without either fails.
 */
@Serializable
data class UserSearchDto(
    val id: String,
    val username: String,
    val firstName: String = "",
    val lastName: String = "",
    val avatarUrl: String = "",
    val isOnline: Boolean = false,
    val lastSeenAt: String? = null,
)
