/*
 * Serializable pin of a chat, message or media target; absent folderId or deletedAt decode as
 * null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Pin(
    val id: String,
    val folderId: String? = null,
    val targetType: PinTargetType,
    val targetId: String,
    val sortOrder: Int,
    val rev: Long,
    val deletedAt: String? = null,
    val updatedAt: String,
)
