/*
 * Request body describing a new storage file. Only parentId may be omitted, and it defaults to
 * null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StorageFileCreateRequest(
    val id: String,
    val parentId: String? = null,
    val name: String,
    val mimeType: String,
    val mediaFileId: String,
    val fileKind: String,
    val sizeBytes: Long
)
