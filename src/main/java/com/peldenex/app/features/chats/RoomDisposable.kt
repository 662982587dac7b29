/*
 * Disconnects the room when the Compose effect is disposed, swallowing any exception from
 * disconnect.
 */
package com.peldenex.app.features.chats

import androidx.compose.runtime.DisposableEffectResult

import io.livekit.android.room.Room

private class RoomDisposable(private val room: Room) : DisposableEffectResult {
    override fun dispose() {
        try {
            room.disconnect()
        } catch (_: Exception) {
        }
    }
}
