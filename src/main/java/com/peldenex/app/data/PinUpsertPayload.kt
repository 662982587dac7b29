/*
 * Serializable pin create-or-update body; id, folder and sort order default to null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PinUpsertPayload(
    val id: String? = null,
    val folderId: String? = null,
    val targetType: PinTargetType,
    val targetId: String,
    val sortOrder: Int? = null,
)
