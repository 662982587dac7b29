/*
 * Opens the folder that files were imported into. Used space is recomputed locally from the new
 * entry list, with no server figures, and quota is left unchanged.
 */
package com.peldenex.app

import com.peldenex.app.features.home.HomeSection

internal fun AppViewModel.applyImportedStorageFileSizes(
    parentId: String?,
    updated: List<StorageEntry>,
) {
    _uiState.value = _uiState.value.copy(
        homeSection = HomeSection.STORAGE,
        toolsDestination = ToolsDestination.STORAGE_HOME,
        activeStorageFolderId = parentId,
        storageState = _uiState.value.storageState.copy(
            entries = updated,
            // Used space is the sum of the local file entries' sizes.
            usedBytes = updated.filter { it.type == StorageEntryType.FILE }.sumOf { it.sizeBytes },
        ),
    )
    persistStorageEntriesForCurrentUser(updated)
}
