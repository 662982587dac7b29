/*
 * Retrofit interface whose suspend methods map to storage HTTP endpoints: one GET loads the state,
 * and the POSTs create folders or files or rename, delete or move an entry by its ID.
 */
package com.peldenex.app.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface StorageApi {
    /**
     * Call it from a coroutine; for these return types Retrofit throws HttpException on a non-2xx
     * status.
     */
    @GET("/api/v1/storage/state")
    suspend fun loadState(): StorageStateResponse

    @POST("/api/v1/storage/folders")
    suspend fun createFolder(@Body body: StorageFolderCreateRequest): StorageEntryResponse

    @POST("/api/v1/storage/files")
    suspend fun createFile(@Body body: StorageFileCreateRequest): StorageEntryResponse

    @POST("/api/v1/storage/entries/{entryId}/rename")
    suspend fun renameEntry(
        @Path("entryId") entryId: String,
        @Body body: StorageRenameRequest,
    ): StorageEntryResponse

    /**
     * Delete uses POST rather than DELETE, and Retrofit URL-encodes entryId into the path.
     */
    @POST("/api/v1/storage/entries/{entryId}/delete")
    suspend fun deleteEntry(@Path("entryId") entryId: String): StorageDeleteResponse

    @POST("/api/v1/storage/entries/{entryId}/move")
    suspend fun moveEntry(
        @Path("entryId") entryId: String,
        @Body body: StorageMoveRequest,
    ): StorageEntryResponse
}
