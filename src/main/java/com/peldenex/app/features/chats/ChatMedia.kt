/*
 * Supplies the media helpers behind the chat dialog: attachment metadata read from a content URI,
 * playback toggles for audio and circle videos, and the end of a voice recording. All state is
 * owned by the screen as Compose state and passed in. These functions mutate it directly, and only
 * the audio download runs off the caller's thread. The two toggles clear each other's state, so at
 * most one url is active at a time across both kinds of media.
 */
package com.peldenex.app.features.chats

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * The composer's text colours are aliases of the theme colours.
 */
internal val ChatComposerPrimaryText: Color = PeldeNexOnSurface
internal val ChatComposerSecondaryText: Color = PeldeNexMuted

/** A file picked or recorded in the dialog, waiting to be uploaded and sent. */
data class Attachment(
    val uri: Uri,
    val name: String,
    val mimeType: String,
)

/** The picked document's name and type, from its provider where it gives them. */
internal fun attachmentOf(context: android.content.Context, uri: Uri): Attachment {
    val resolver = context.contentResolver
    /**
     * The name comes from the provider's DISPLAY_NAME column. If the query throws or returns no
     * row, the last path segment after its final '/' is used, and "file" is the final fallback.
     */
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    /**
     * The type comes from the resolver first, then from the name's extension, so "Report.PDF"
     * gives "pdf" and then application/pdf. A name with no dot yields an empty extension and falls
     * through to application/octet-stream.
     */
    val mime = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    return Attachment(uri, name, mime)
}

/**
 * Plays or pauses the audio attachment at url. A new url stops any circle video, downloads the file
 * once into audioCache (with the auth headers) and starts it.
 */
internal fun toggleAudioPlayback(
    audioCache: HashMap<String, File>,
    scope: CoroutineScope,
    audioPlayer: MediaPlayer,
    activeCircleUrl: MutableState<String>,
    activeCircleIsPlaying: MutableState<Boolean>,
    activeCirclePositionMs: MutableLongState,
    activeCircleDurationMs: MutableLongState,
    activeCircleIsMuted: MutableState<Boolean>,
    activeCircleOriginalName: MutableState<String>,
    activeCircleTitle: MutableState<String>,
    activeCircleMeta: MutableState<String>,
    activeCircleHeaders: MutableState<Map<String, String>>,
    audioPreparing: MutableState<Boolean>,
    activeAudioUrl: MutableState<String>,
    activeAudioIsPlaying: MutableState<Boolean>,
    activeAudioHeaders: MutableState<Map<String, String>>,
    activeAudioPositionMs: MutableLongState,
    activeAudioDurationMs: MutableLongState,
    activeAudioTitle: MutableState<String>,
    activeAudioMeta: MutableState<String>,
    activeAudioSpeed: MutableState<Float>,
    context: Context,
    url: String,
    hdrs: Map<String, String>,
    title: String,
    meta: String,
) {
    // The same url with no load in progress only pauses or resumes. A tap on the same url while it
    // is still preparing falls through and starts a second load.
    if (activeAudioUrl.value == url && !audioPreparing.value) {
        if (activeAudioIsPlaying.value) audioPlayer.pause() else audioPlayer.start()
        activeAudioIsPlaying.value = !activeAudioIsPlaying.value
        return
    }
    // Only one player plays at a time.
    activeCircleIsPlaying.value = false
    activeCircleUrl.value = ""
    activeCircleOriginalName.value = ""
    activeCircleTitle.value = ""
    activeCircleMeta.value = ""
    activeCircleHeaders.value = emptyMap()
    activeCirclePositionMs.longValue = 0L
    activeCircleDurationMs.longValue = 0L
    activeCircleIsMuted.value = false

    // The new track's details are set before the download, so its title shows at once. It is
    // marked as not playing until prepare succeeds.
    activeAudioUrl.value = url
    activeAudioHeaders.value = hdrs
    activeAudioTitle.value = title
    activeAudioMeta.value = meta
    activeAudioPositionMs.longValue = 0L
    activeAudioIsPlaying.value = false
    audioPreparing.value = true
    scope.launch {
        try {
            // A cached file skips the network. Otherwise the file is fetched on the IO dispatcher
            // with the auth headers. A non-success status throws through check and is caught
            // below, and only a completed download is stored in the cache.
            val file = audioCache[url] ?: withContext(Dispatchers.IO) {
                val request = Request.Builder().url(url).apply { hdrs.forEach { (k, v) -> header(k, v) } }.build()
                OkHttpClient().newCall(request).execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    File.createTempFile("audio", ".m4a", context.cacheDir).apply { writeBytes(response.body!!.bytes()) }
                }
            }.also { audioCache[url] = it }
            // If another url was chosen during the download, this file stays cached but is not
            // played.
            if (activeAudioUrl.value != url) return@launch
            // reset() returns the shared player to its idle state, which setDataSource requires
            // after a previous track. prepare() then runs synchronously on this coroutine's
            // dispatcher.
            audioPlayer.reset()
            audioPlayer.setDataSource(file.absolutePath)
            audioPlayer.prepare()
            // The playback speed is changed only when it differs from normal speed.
            if (activeAudioSpeed.value != 1f) {
                audioPlayer.playbackParams = audioPlayer.playbackParams.setSpeed(activeAudioSpeed.value)
            }
            activeAudioDurationMs.longValue = audioPlayer.duration.toLong()
            audioPlayer.start()
            activeAudioIsPlaying.value = true
        } catch (_: Exception) {
            activeAudioUrl.value = ""
            activeAudioIsPlaying.value = false
        } finally {
            audioPreparing.value = false
        }
    }
}

/**
 * Plays or pauses the circle video at url; a new circle stops the audio player first.
 */
internal fun toggleCirclePlayback(
    activeAudioUrl: MutableState<String>,
    audioPlayer: MediaPlayer,
    activeAudioIsPlaying: MutableState<Boolean>,
    activeAudioHeaders: MutableState<Map<String, String>>,
    activeAudioPositionMs: MutableLongState,
    activeAudioDurationMs: MutableLongState,
    activeCircleUrl: MutableState<String>,
    activeCircleOriginalName: MutableState<String>,
    activeCircleTitle: MutableState<String>,
    activeCircleMeta: MutableState<String>,
    activeCircleHeaders: MutableState<Map<String, String>>,
    activeCirclePositionMs: MutableLongState,
    activeCircleDurationMs: MutableLongState,
    activeCircleIsMuted: MutableState<Boolean>,
    activeCircleIsPlaying: MutableState<Boolean>,
    url: String,
    originalName: String,
    hdrs: Map<String, String>,
    title: String,
    meta: String,
) {
    // For a circle this function flips only the playing flag; it does not call any player.
    if (activeCircleUrl.value == url) {
        activeCircleIsPlaying.value = !activeCircleIsPlaying.value
        return
    }
    // pause() is wrapped in runCatching, so a player in a state that rejects pause does not
    // interrupt the handover.
    if (activeAudioIsPlaying.value) runCatching { audioPlayer.pause() }
    activeAudioIsPlaying.value = false
    activeAudioUrl.value = ""
    activeAudioHeaders.value = emptyMap()
    activeAudioPositionMs.longValue = 0L
    activeAudioDurationMs.longValue = 0L

    // A newly chosen circle starts at position zero, unmuted and playing.
    activeCircleUrl.value = url
    activeCircleOriginalName.value = originalName
    activeCircleTitle.value = title
    activeCircleMeta.value = meta
    activeCircleHeaders.value = hdrs
    activeCirclePositionMs.longValue = 0L
    activeCircleDurationMs.longValue = 0L
    activeCircleIsMuted.value = false
    activeCircleIsPlaying.value = true
}

/**
 * Stops the voice recording; with send it hands the recorded file on as an attachment, otherwise
 * the file is dropped.
 */
internal fun stopAudioRecording(
    onAttachAndSend: (List<Attachment>) -> Unit,
    recorder: MutableState<MediaRecorder?>,
    recordUri: MutableState<Uri?>,
    recordFile: MutableState<File?>,
    audioElapsedMs: MutableLongState,
    isAudioRecording: MutableState<Boolean>,
    audioLocked: MutableState<Boolean>,
    send: Boolean,
) {
    // stop() can throw, for example when almost nothing was recorded, and stopped records whether
    // it succeeded. release() is attempted in every case.
    val stopped = runCatching { recorder.value?.stop() }.isSuccess
    runCatching { recorder.value?.release() }
    recorder.value = null
    val file = recordFile.value
    val uri = recordUri.value ?: file?.let { Uri.fromFile(it) }
    // The file is sent only when sending was requested, the stop succeeded, and the file and its
    // URI exist. The audio/mp4 type matches the MPEG_4 container set in startRecording. In every
    // other case the file is deleted.
    if (send && stopped && file != null && file.exists() && uri != null) {
        onAttachAndSend(listOf(Attachment(uri, file.name, "audio/mp4")))
    } else {
        file?.delete()
    }
    // All recording state is reset whatever the outcome. Setting isAudioRecording to false ends
    // the screen's timer loop.
    recordUri.value = null
    recordFile.value = null
    audioElapsedMs.longValue = 0L
    isAudioRecording.value = false
    audioLocked.value = false
}
