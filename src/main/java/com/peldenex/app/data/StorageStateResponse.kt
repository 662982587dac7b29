/*
 * Serializable storage reply with a success flag, entries, and used and quota bytes; omitted
 * fields decode as empty or zero.
 */
package com.peldenex.app.data

import com.peldenex.app.StorageEntry
import kotlinx.serialization.Serializable

@Serializable
data class StorageStateResponse(
    val ok: Boolean,
    val entries: List<StorageEntry> = emptyList(),
    val usedBytes: Long = 0,
    val quotaBytes: Long = 0
)
