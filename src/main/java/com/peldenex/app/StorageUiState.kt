/*
 * Storage snapshot whose Long literals keep the default 15 GiB quota of 16,106,127,360 bytes from
 * overflowing Int.
 */
package com.peldenex.app

data class StorageUiState(
    val entries: List<StorageEntry> = emptyList(),
    val usedBytes: Long = 0,
    val quotaBytes: Long = 15L * 1024L * 1024L * 1024L,
    val isSyncing: Boolean = false
)
