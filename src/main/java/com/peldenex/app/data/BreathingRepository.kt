/*
 * A thin layer over BreathingApi: each method forwards its argument unchanged and returns the
 * server response. Nothing is cached or caught, so failures reach the coroutine caller.
 */
package com.peldenex.app.data

import com.peldenex.app.BreathingSessionSummary
import com.peldenex.app.BreathingSettings
import com.peldenex.app.core.HttpClient

class BreathingRepository(private val tokenProvider: () -> String?) {
    /**
     * One API proxy is built for each repository from the given token supplier.
     */
    private val api = HttpClient.create(tokenProvider).create(BreathingApi::class.java)

    suspend fun loadState(): BreathingStateResponse = api.loadState()

    suspend fun saveSettings(settings: BreathingSettings): BreathingSettingsResponse =
        api.saveSettings(settings)

    suspend fun saveSession(session: BreathingSessionSummary): BreathingSessionResponse =
        api.saveSession(session)
}
