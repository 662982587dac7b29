/*
 * Serializable delete result; missing fields default to an empty ID list and zero byte counts.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StorageDeleteResponse(
    val ok: Boolean,
    val deletedIds: List<String> = emptyList(),
    val usedBytes: Long = 0L,
    val quotaBytes: Long = 0L,
)
