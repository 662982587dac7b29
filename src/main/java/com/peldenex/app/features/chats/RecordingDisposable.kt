/*
 * Resets recording state when the owning effect is disposed. It detaches the lifecycle observer
 * first. Only while audio recording is flagged does it call stopAudioRecording, with send set to
 * false. It then clears the video flags and the output file in every case.
 */
package com.peldenex.app.features.chats

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the lifecycle observer and cancels any in-progress audio or video recording.
class RecordingDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver, private val isAudioRecording: androidx.compose.runtime.MutableState<Boolean>, private val onAttachAndSend: Function1<List<Attachment>, Unit>, private val recorder: androidx.compose.runtime.MutableState<android.media.MediaRecorder?>, private val recordUri: androidx.compose.runtime.MutableState<android.net.Uri?>, private val recordFile: androidx.compose.runtime.MutableState<java.io.File?>, private val audioElapsedMs: androidx.compose.runtime.MutableLongState, private val audioLocked: androidx.compose.runtime.MutableState<Boolean>, private val showVideoRecorder: androidx.compose.runtime.MutableState<Boolean>, private val isVideoRecording: androidx.compose.runtime.MutableState<Boolean>, private val videoLocked: androidx.compose.runtime.MutableState<Boolean>, private val videoOutputFile: androidx.compose.runtime.MutableState<java.io.File?>) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Detaching first stops the observer from receiving further lifecycle events after
        // disposal.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // With send = false, stopAudioRecording is asked to stop without sending; the check skips
        // the call when no audio recording is active.
        if (isAudioRecording.value) stopAudioRecording(
            onAttachAndSend = onAttachAndSend,
            recorder = recorder,
            recordUri = recordUri,
            recordFile = recordFile,
            audioElapsedMs = audioElapsedMs,
            isAudioRecording = isAudioRecording,
            audioLocked = audioLocked,
            send = false,
        )
        // The video fields are reset whichever way the audio branch went; only flags and the file
        // reference change here.
        showVideoRecorder.value = false
        isVideoRecording.value = false
        videoLocked.value = false
        videoOutputFile.value = null
    }
}
