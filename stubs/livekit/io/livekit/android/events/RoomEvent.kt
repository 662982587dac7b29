/* Stand-in for LiveKit's room events (see io.livekit.android.LiveKit in stubs/livekit). */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Only four event kinds here; LiveKit's sealed RoomEvent has many more.
 */
sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room, val reason: String?) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track) : RoomEvent(room)
}

class EventListenable(internal val flow: MutableSharedFlow<RoomEvent>) {
    val events: SharedFlow<RoomEvent> get() = flow
}
