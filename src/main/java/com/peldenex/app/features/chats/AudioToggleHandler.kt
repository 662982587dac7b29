/*
 * Packages the audio toggle as a four-argument function object, so a caller can pass one value
 * instead of every piece of playback state. The constructor captures the audio cache, the
 * coroutine scope, the shared MediaPlayer and the context. It also captures two sets of Compose
 * state, one for the active circle and one for the active audio, along with the preparing flag and
 * the playback speed. Each invoke forwards all of them to toggleAudioPlayback, together with the
 * url, headers, title and meta of that call, so the function sees the circle fields as well as the
 * audio ones every time.
 */
package com.peldenex.app.features.chats

/* ─────────── Handlers (toggle + actions) ─────────── */

internal class AudioToggleHandler(private val audioCache: HashMap<String, java.io.File>, private val scope: kotlinx.coroutines.CoroutineScope, private val audioPlayer: android.media.MediaPlayer, private val activeCircleUrl: androidx.compose.runtime.MutableState<String>, private val activeCircleIsPlaying: androidx.compose.runtime.MutableState<Boolean>, private val activeCirclePositionMs: androidx.compose.runtime.MutableLongState, private val activeCircleDurationMs: androidx.compose.runtime.MutableLongState, private val activeCircleIsMuted: androidx.compose.runtime.MutableState<Boolean>, private val activeCircleOriginalName: androidx.compose.runtime.MutableState<String>, private val activeCircleTitle: androidx.compose.runtime.MutableState<String>, private val activeCircleMeta: androidx.compose.runtime.MutableState<String>, private val activeCircleHeaders: androidx.compose.runtime.MutableState<Map<String, String>>, private val audioPreparing: androidx.compose.runtime.MutableState<Boolean>, private val activeAudioUrl: androidx.compose.runtime.MutableState<String>, private val activeAudioIsPlaying: androidx.compose.runtime.MutableState<Boolean>, private val activeAudioHeaders: androidx.compose.runtime.MutableState<Map<String, String>>, private val activeAudioPositionMs: androidx.compose.runtime.MutableLongState, private val activeAudioDurationMs: androidx.compose.runtime.MutableLongState, private val activeAudioTitle: androidx.compose.runtime.MutableState<String>, private val activeAudioMeta: androidx.compose.runtime.MutableState<String>, private val activeAudioSpeed: androidx.compose.runtime.MutableState<Float>, private val context: android.content.Context) : Function4<String, Map<String, String>, String, String, Unit> {
    // The Function4 order is url, headers, title, meta; every parameter except hdrs is a plain
    // String, so a caller that swaps them still compiles.
    override fun invoke(url: String, hdrs: Map<String, String>, title: String, meta: String) {
        // Named arguments bind each captured holder to its matching parameter whatever the
        // constructor order; the result of the call is discarded, so its effects show only through
        // the mutated state holders.
        toggleAudioPlayback(
            audioCache = audioCache,
            scope = scope,
            audioPlayer = audioPlayer,
            activeCircleUrl = activeCircleUrl,
            activeCircleIsPlaying = activeCircleIsPlaying,
            activeCirclePositionMs = activeCirclePositionMs,
            activeCircleDurationMs = activeCircleDurationMs,
            activeCircleIsMuted = activeCircleIsMuted,
            activeCircleOriginalName = activeCircleOriginalName,
            activeCircleTitle = activeCircleTitle,
            activeCircleMeta = activeCircleMeta,
            activeCircleHeaders = activeCircleHeaders,
            audioPreparing = audioPreparing,
            activeAudioUrl = activeAudioUrl,
            activeAudioIsPlaying = activeAudioIsPlaying,
            activeAudioHeaders = activeAudioHeaders,
            activeAudioPositionMs = activeAudioPositionMs,
            activeAudioDurationMs = activeAudioDurationMs,
            activeAudioTitle = activeAudioTitle,
            activeAudioMeta = activeAudioMeta,
            activeAudioSpeed = activeAudioSpeed,
            context = context,
            url = url,
            hdrs = hdrs,
            title = title,
            meta = meta,
        )
    }
}
