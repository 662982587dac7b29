/*
 * Serializable request body carrying the new name used when renaming a storage entry.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StorageRenameRequest(
    val name: String,
)
