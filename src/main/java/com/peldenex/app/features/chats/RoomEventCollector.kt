/*
 * Reacts to LiveKit room events by updating the connection flag and call start time, and by
 * sending subscribed video tracks to one shared renderer. All other events are ignored.
 */
package com.peldenex.app.features.chats

import androidx.compose.runtime.MutableState

import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.flow.FlowCollector

private class RoomEventCollector(
    private val renderer: SurfaceViewRenderer,
    private val isConnected: MutableState<Boolean>,
    private val callStartedAt: MutableState<Long?>,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (val event = value) {
            is RoomEvent.Connected -> {
                isConnected.value = true
                // The start time is taken from the device clock when Connected arrives.
                callStartedAt.value = System.currentTimeMillis()
            }
            is RoomEvent.Disconnected -> {
                isConnected.value = false
                // It is cleared to null on disconnect, so a new connection starts a fresh timer.
                callStartedAt.value = null
            }
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                // Every subscribed video track is attached to the same renderer, while non-video
                // tracks are skipped.
                if (track is VideoTrack) track.addRenderer(renderer)
            }
            else -> Unit
        }
    }
}
