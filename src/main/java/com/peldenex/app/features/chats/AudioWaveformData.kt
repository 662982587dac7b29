/*
 * Holds a list of bar values with a duration in milliseconds.
 */
package com.peldenex.app.features.chats

data class AudioWaveformData(
    val bars: List<Float>,
    val durationMs: Long,
)
