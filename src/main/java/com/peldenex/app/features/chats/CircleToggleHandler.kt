/*
 * Packages the circle toggle as a five-argument function object. It captures the shared
 * MediaPlayer, the active-audio state and the active-circle state. On each invoke it forwards all
 * of them to toggleCirclePlayback, together with the url, original name, headers, title and meta
 * of that call. Unlike the audio handler, it takes no cache, coroutine scope, context, preparing
 * flag or speed.
 */
package com.peldenex.app.features.chats

/**
 * The Function5 order is url, originalName, hdrs, title, meta; four of the five parameters are
 * Strings, so a swapped call still compiles.
 */
internal class CircleToggleHandler(private val activeAudioUrl: androidx.compose.runtime.MutableState<String>, private val audioPlayer: android.media.MediaPlayer, private val activeAudioIsPlaying: androidx.compose.runtime.MutableState<Boolean>, private val activeAudioHeaders: androidx.compose.runtime.MutableState<Map<String, String>>, private val activeAudioPositionMs: androidx.compose.runtime.MutableLongState, private val activeAudioDurationMs: androidx.compose.runtime.MutableLongState, private val activeCircleUrl: androidx.compose.runtime.MutableState<String>, private val activeCircleOriginalName: androidx.compose.runtime.MutableState<String>, private val activeCircleTitle: androidx.compose.runtime.MutableState<String>, private val activeCircleMeta: androidx.compose.runtime.MutableState<String>, private val activeCircleHeaders: androidx.compose.runtime.MutableState<Map<String, String>>, private val activeCirclePositionMs: androidx.compose.runtime.MutableLongState, private val activeCircleDurationMs: androidx.compose.runtime.MutableLongState, private val activeCircleIsMuted: androidx.compose.runtime.MutableState<Boolean>, private val activeCircleIsPlaying: androidx.compose.runtime.MutableState<Boolean>) : Function5<String, String, Map<String, String>, String, String, Unit> {
    override fun invoke(url: String, originalName: String, hdrs: Map<String, String>, title: String, meta: String) {
        // Named arguments bind each captured holder to its matching parameter; the result is
        // discarded, so effects show only through the mutated state.
        toggleCirclePlayback(
            activeAudioUrl = activeAudioUrl,
            audioPlayer = audioPlayer,
            activeAudioIsPlaying = activeAudioIsPlaying,
            activeAudioHeaders = activeAudioHeaders,
            activeAudioPositionMs = activeAudioPositionMs,
            activeAudioDurationMs = activeAudioDurationMs,
            activeCircleUrl = activeCircleUrl,
            activeCircleOriginalName = activeCircleOriginalName,
            activeCircleTitle = activeCircleTitle,
            activeCircleMeta = activeCircleMeta,
            activeCircleHeaders = activeCircleHeaders,
            activeCirclePositionMs = activeCirclePositionMs,
            activeCircleDurationMs = activeCircleDurationMs,
            activeCircleIsMuted = activeCircleIsMuted,
            activeCircleIsPlaying = activeCircleIsPlaying,
            url = url,
            originalName = originalName,
            hdrs = hdrs,
            title = title,
            meta = meta,
        )
    }
}
