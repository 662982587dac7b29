/* Stand-in for LiveKit's LocalParticipant (see io.livekit.android.LiveKit in stubs/livekit). */
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

class LocalParticipant internal constructor() {
    var isMicrophoneEnabled: Boolean = false
        private set
    var isCameraEnabled: Boolean = false
        private set
    private var camera: LocalVideoTrack? = null

    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = camera?.let { listOf(TrackPublication(it.name) to it) } ?: emptyList()

    /**
     * Only flips the flag and returns true; LiveKit's own call also captures and publishes the
     * microphone.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        isCameraEnabled = enabled
        camera = if (enabled) camera ?: LocalVideoTrack("camera") else null
        return true
    }

    internal fun reset() {
        isMicrophoneEnabled = false
        isCameraEnabled = false
        camera = null
    }
}
