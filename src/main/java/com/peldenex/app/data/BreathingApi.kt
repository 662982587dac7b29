/*
 * A Retrofit interface for the three breathing endpoints: it reads the saved state, or posts
 * settings or a session summary as the JSON body.
 */
package com.peldenex.app.data

import com.peldenex.app.BreathingSessionSummary
import com.peldenex.app.BreathingSettings
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface BreathingApi {
    @GET("/api/breathing/state")
    suspend fun loadState(): BreathingStateResponse

    @POST("/api/breathing/settings")
    suspend fun saveSettings(@Body body: BreathingSettings): BreathingSettingsResponse

    @POST("/api/breathing/session")
    suspend fun saveSession(@Body body: BreathingSessionSummary): BreathingSessionResponse
}
