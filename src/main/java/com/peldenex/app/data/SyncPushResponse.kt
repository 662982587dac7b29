/*
 * Serializable reply to a mutation push; applied and conflicts default to empty lists when absent.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushResponse(
    val ok: Boolean,
    val rev: Long,
    val applied: List<SyncMutationResult> = emptyList(),
    val conflicts: List<SyncConflict> = emptyList()
)
