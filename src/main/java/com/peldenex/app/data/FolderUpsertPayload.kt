/*
 * Serializable folder data where only title is required; id, sortOrder, color and isSystem default
 * to null when omitted.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FolderUpsertPayload(
    val id: String? = null,
    val title: String,
    val sortOrder: Int? = null,
    val color: String? = null,
    val isSystem: Boolean? = null,
)
