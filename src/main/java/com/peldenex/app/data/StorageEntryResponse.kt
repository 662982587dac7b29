/*
 * Decodes a storage-entry reply. usedBytes and quotaBytes fall back to zero when the payload omits
 * them.
 */
package com.peldenex.app.data

import com.peldenex.app.StorageEntry
import kotlinx.serialization.Serializable

@Serializable
data class StorageEntryResponse(
    val ok: Boolean,
    val entry: StorageEntry,
    val usedBytes: Long = 0L,
    val quotaBytes: Long = 0L
)
