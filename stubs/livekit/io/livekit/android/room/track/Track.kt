/* Stand-in for LiveKit's tracks (see io.livekit.android.LiveKit in stubs/livekit). */
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

open class Track(val name: String)

class TrackPublication(val name: String)

open class VideoTrack(name: String) : Track(name) {
    val renderers = mutableListOf<SurfaceViewRenderer>()
    fun addRenderer(renderer: SurfaceViewRenderer) { renderers += renderer }
    fun removeRenderer(renderer: SurfaceViewRenderer) { renderers -= renderer }
}

class LocalVideoTrack(name: String) : VideoTrack(name) {
    var frontFacing = true
        private set
    /**
     * Only flips a flag; LiveKit switches the actual camera.
     */
    fun switchCamera() { frontFacing = !frontFacing }
}
