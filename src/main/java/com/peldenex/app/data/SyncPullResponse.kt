/*
 * Serializable pull reply holding folders and pins; each list defaults to empty when the field is
 * absent.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncPullResponse(
    val ok: Boolean,
    val rev: Long,
    val sinceRev: Long,
    val nextSinceRev: Long,
    val hasMore: Boolean,
    val folders: List<Folder> = emptyList(),
    val pins: List<Pin> = emptyList(),
)
