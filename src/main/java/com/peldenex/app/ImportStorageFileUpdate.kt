/*
 * Opens the folder an entry was imported into. Byte usage and quota come from the server's
 * creation response, while the entry list comes from the caller.
 */
package com.peldenex.app

import com.peldenex.app.data.StorageEntryResponse
import com.peldenex.app.features.home.HomeSection

internal fun AppViewModel.applyImportedStorageEntry(
    parentId: String?,
    updated: List<StorageEntry>,
    created: StorageEntryResponse,
) {
    // parentId becomes the open folder, so storage home shows the import's destination.
    _uiState.value = _uiState.value.copy(
        homeSection = HomeSection.STORAGE,
        toolsDestination = ToolsDestination.STORAGE_HOME,
        activeStorageFolderId = parentId,
        storageState = _uiState.value.storageState.copy(
            entries = updated,
            usedBytes = created.usedBytes,
            quotaBytes = created.quotaBytes,
        ),
    )
    persistStorageEntriesForCurrentUser(updated)
}
