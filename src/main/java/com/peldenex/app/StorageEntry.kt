/*
 * Describes one node in a storage tree, a folder by default or a file, linked to its parent
 * through parentId, with size, sync flag and timestamps, and serializable with
 * kotlinx.serialization.
 */
package com.peldenex.app

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated at each construction, so every entry built without an id gets a fresh
 * random UUID string, and the two timestamps come from separate clock reads.
 */
@Serializable
data class StorageEntry(
    val id: String = UUID.randomUUID().toString(),
    val parentId: String? = null,
    val type: StorageEntryType = StorageEntryType.FOLDER,
    val name: String = "",
    val mimeType: String = "",
    val fileKind: StorageFileKind = StorageFileKind.OTHER,
    val mediaFileId: String? = null,
    val downloadUrl: String? = null,
    val relativePath: String = "",
    val sizeBytes: Long = 0L,
    val isSynced: Boolean = false,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
)
