/*
 * Holds a recorded voice draft's file, URI, waveform samples, duration and trim bounds in
 * milliseconds; trim mode starts off.
 */
package com.peldenex.app.features.chats

import android.net.Uri
import java.io.File

data class VoiceDraftState(
    val file: File,
    val uri: Uri,
    val waveform: List<Float>,
    val durationMs: Long,
    val trimStartMs: Long,
    val trimEndMs: Long,
    val trimMode: Boolean = false
)
