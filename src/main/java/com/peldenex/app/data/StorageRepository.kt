/*
 * Adapts the StorageApi endpoint interface, built through HttpClient with the given token
 * provider, to plain-argument calls that wrap their inputs in request bodies. Each suspend method
 * makes exactly one API call and returns that call's response unchanged. Nothing is caught, so any
 * exception from the call reaches the caller.
 */
package com.peldenex.app.data

import com.peldenex.app.core.HttpClient

class StorageRepository(
    private val tokenProvider: () -> String?,
) {
    /**
     * Built once per repository; the tokenProvider lambda itself is passed on, not a token value
     * read at construction.
     */
    private val api: StorageApi = HttpClient.create(tokenProvider).create(StorageApi::class.java)

    suspend fun loadState(): StorageStateResponse = api.loadState()

    suspend fun createFolder(id: String, name: String, parentId: String?): StorageEntryResponse =
        api.createFolder(
            StorageFolderCreateRequest(
                id = id,
                name = name,
                parentId = parentId,
            ),
        )

    /**
     * All seven values go into StorageFileCreateRequest unvalidated; parentId comes before name
     * here, unlike the createFolder order.
     */
    suspend fun createFile(
        id: String,
        parentId: String?,
        name: String,
        mimeType: String,
        mediaFileId: String,
        fileKind: String,
        sizeBytes: Long,
    ): StorageEntryResponse = api.createFile(
        StorageFileCreateRequest(
            id = id,
            parentId = parentId,
            name = name,
            mimeType = mimeType,
            mediaFileId = mediaFileId,
            fileKind = fileKind,
            sizeBytes = sizeBytes,
        ),
    )

    suspend fun renameEntry(entryId: String, name: String): StorageEntryResponse =
        api.renameEntry(
            entryId = entryId,
            body = StorageRenameRequest(name = name),
        )

    suspend fun moveEntry(entryId: String, parentId: String?): StorageEntryResponse =
        api.moveEntry(
            entryId = entryId,
            body = StorageMoveRequest(parentId = parentId),
        )

    suspend fun deleteEntry(entryId: String): StorageDeleteResponse = api.deleteEntry(entryId)
}
