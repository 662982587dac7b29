/*
 * Holds one mutation's sync outcome, keyed by mutationId; every other field defaults to null when
 * absent from the input.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncMutationResult(
    val mutationId: String,
    val entityType: SyncEntityType? = null,
    val op: SyncOp? = null,
    val id: String? = null,
    val rev: Long? = null,
    val alreadyApplied: Boolean? = null,
)
