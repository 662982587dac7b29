/*
 * Serializable sync conflict: code and error are required, while mutationId, entityType and id
 * decode as null when absent.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncConflict(
    val mutationId: String? = null,
    val code: String,
    val entityType: SyncEntityType? = null,
    val id: String? = null,
    val error: String
)
