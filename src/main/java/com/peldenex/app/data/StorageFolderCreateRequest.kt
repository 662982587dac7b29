/*
 * Serializable request body holding the caller-supplied id, name and optional parent of a new
 * folder.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StorageFolderCreateRequest(
    val id: String,
    val name: String,
    val parentId: String? = null,
)
