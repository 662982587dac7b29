/*
 * Switches the local microphone of a LiveKit room on or off as a suspend lambda, keeping a Compose
 * flag in step with it.
 */
package com.peldenex.app.features.chats

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope

private class MicrophoneToggle(
    private val room: Room,
    private val isMicEnabled: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val next = !isMicEnabled.value
        room.localParticipant.setMicrophoneEnabled(next)
        // The flag changes only after setMicrophoneEnabled returns, so if that call throws the
        // flag keeps its old value.
        isMicEnabled.value = next
    }
}
