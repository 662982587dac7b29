/*
 * After entries are deleted by id, this switches home to the storage section and leaves any
 * deleted folder that was open. It then replaces the entry list and persists it for the current
 * user.
 */
package com.peldenex.app

import com.peldenex.app.features.home.HomeSection

internal fun AppViewModel.applyStorageDeleteIds(
    ids: Set<String>,
    entry: StorageEntry,
    updated: List<StorageEntry>,
) {
    val active = _uiState.value.activeStorageFolderId
    // Leave a deleted folder by moving up to the deleted entry's parent.
    val newActive = if (active != null && ids.contains(active)) entry.parentId else active
    _uiState.value = _uiState.value.copy(
        homeSection = HomeSection.STORAGE,
        toolsDestination = ToolsDestination.STORAGE_HOME,
        activeStorageFolderId = newActive,
        storageState = _uiState.value.storageState.copy(
            entries = updated,
        ),
    )
    // This runs after the state update, so the saved list matches the one the screen shows.
    persistStorageEntriesForCurrentUser(updated)
}
