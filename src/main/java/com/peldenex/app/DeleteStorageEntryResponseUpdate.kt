/*
 * Applies a server delete response. The screen returns to storage home and leaves the open folder
 * if the response lists it as deleted. Used and quota bytes are copied from the response rather
 * than recomputed.
 */
package com.peldenex.app

import com.peldenex.app.data.StorageDeleteResponse
import com.peldenex.app.features.home.HomeSection

internal fun AppViewModel.applyStorageDeleteResponse(
    response: StorageDeleteResponse,
    entry: StorageEntry,
    updated: List<StorageEntry>,
) {
    val active = _uiState.value.activeStorageFolderId
    // Leave a deleted folder by moving up to the deleted entry's parent.
    val newActive = if (active != null && response.deletedIds.contains(active)) entry.parentId else active
    _uiState.value = _uiState.value.copy(
        homeSection = HomeSection.STORAGE,
        toolsDestination = ToolsDestination.STORAGE_HOME,
        activeStorageFolderId = newActive,
        storageState = _uiState.value.storageState.copy(
            entries = updated,
            usedBytes = response.usedBytes,
            quotaBytes = response.quotaBytes,
        ),
    )
    // Only the entry list is passed to persistence here, not the byte counts.
    persistStorageEntriesForCurrentUser(updated)
}
