/*
 * Switches the local camera of a LiveKit room on or off as a suspend lambda, keeping a Compose
 * flag in step with it.
 */
package com.peldenex.app.features.chats

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope

private class CameraToggle(
    private val room: Room,
    private val isCamEnabled: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val next = !isCamEnabled.value
        room.localParticipant.setCameraEnabled(next)
        // The flag changes only after setCameraEnabled returns, so if that call throws the flag
        // keeps its old value.
        isCamEnabled.value = next
    }
}
