/*
 * Serializable entry type that marks a storage entry as either a folder or a file.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

@Serializable
enum class StorageEntryType {
    FOLDER,
    FILE
}
