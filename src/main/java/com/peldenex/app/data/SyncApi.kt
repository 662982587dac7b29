/*
 * Retrofit interface whose pull and push calls each POST a request body and suspend until the
 * decoded reply arrives.
 */
package com.peldenex.app.data

import retrofit2.http.Body
import retrofit2.http.POST

interface SyncApi {
    @POST("/api/v1/sync/pull")
    suspend fun pull(@Body body: SyncPullRequest): SyncPullResponse

    @POST("/api/v1/sync/push")
    suspend fun push(@Body body: SyncPushRequest): SyncPushResponse
}
