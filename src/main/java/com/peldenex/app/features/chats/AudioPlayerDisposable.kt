package com.peldenex.app.features.chats

import android.media.MediaPlayer

class AudioPlayerDisposable(private val audioPlayer: MediaPlayer) : androidx.compose.runtime.DisposableEffectResult {
    // Stops and releases the player; failures (e.g. a player that was never started) are ignored.
    override fun dispose() {
        try {
            audioPlayer.stop()
        } catch (e: Exception) {
        }
        // Has its own try, so release still runs when stop throws.
        try {
            audioPlayer.release()
        } catch (e: Exception) {
        }
    }
}
