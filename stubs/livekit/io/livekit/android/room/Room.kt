/* Stand-in for LiveKit's Room (see io.livekit.android.LiveKit in stubs/livekit). */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.flow.MutableSharedFlow

class Room internal constructor(@Suppress("unused") private val context: Context) {
    private val flow = MutableSharedFlow<RoomEvent>(replay = 8, extraBufferCapacity = 8)
    val events = EventListenable(flow)
    val localParticipant = LocalParticipant()
    var url: String? = null
        private set
    var released = false
        private set

    /** Needs a ws(s) URL and a token; emits Connected. */
    suspend fun connect(url: String, token: String) {
        check(!released) { "room released" }
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "LiveKit needs a ws(s) URL: $url" }
        require(token.isNotBlank()) { "empty token" }
        this.url = url
        // Emits Connected at once; LiveKit's own connect reaches the server first.
        flow.emit(RoomEvent.Connected(this))
    }

    fun disconnect() {
        if (url == null) return
        url = null
        localParticipant.reset()
        flow.tryEmit(RoomEvent.Disconnected(this, "client"))
    }

    fun initVideoRenderer(renderer: SurfaceViewRenderer) {
        renderer.initialized = true
    }

    fun release() {
        disconnect()
        released = true
    }
}
