/*
 * Joins a LiveKit room with the call's URL and token, then turns on the microphone, and the camera
 * too for video calls. Both Compose flags are set only after these steps succeed. Any exception is
 * caught and its message, or a fixed fallback, goes into callError.
 */
package com.peldenex.app.features.chats

import androidx.compose.runtime.MutableState

import com.peldenex.app.CallKind
import com.peldenex.app.CallState

import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope

private class PermissionConnect(
    private val call: CallState,
    private val room: Room,
    private val isMicEnabled: MutableState<Boolean>,
    private val isCamEnabled: MutableState<Boolean>,
    private val callError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Map an http(s) URL to the matching ws(s) scheme
            val wsUrl = when {
                call.url.startsWith("https://") ->
                    "wss://" + call.url.removePrefix("https://")
                call.url.startsWith("http://") ->
                    "ws://" + call.url.removePrefix("http://")
                else -> call.url
            }
            room.connect(wsUrl, call.token)
            room.localParticipant.setMicrophoneEnabled(true)
            if (call.kind == CallKind.VIDEO) {
                room.localParticipant.setCameraEnabled(true)
            }
            isMicEnabled.value = true
            // The camera flag is true only for VIDEO calls, matching the conditional enable above.
            isCamEnabled.value = call.kind == CallKind.VIDEO
        } catch (ex: Exception) {
            callError.value = ex.message ?: "Ошибка подключения"
        }
    }
}
