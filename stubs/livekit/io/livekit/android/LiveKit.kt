/*
 * Stand-in for LiveKit's Android SDK (io.livekit:livekit-android), which needs native WebRTC
 * libraries that do not load on the JVM. Only the members that CallScreen and its helpers call
 * are here: a room that connects, switches the local microphone and camera and reports events.
 * No media is captured or sent.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
