/*
 * Stores one breathing session's results as a serializable record; each new instance defaults to a
 * random id and current timestamps.
 */
package com.peldenex.app

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * bestRetentionSeconds is stored apart from retentionSeconds, and nothing here keeps the two
 * consistent.
 */
@Serializable
data class BreathingSessionSummary(
    val id: String = UUID.randomUUID().toString(),
    val startedAtEpochMillis: Long = System.currentTimeMillis(),
    val endedAtEpochMillis: Long = System.currentTimeMillis(),
    val presetName: String = "Базовая практика",
    val totalSeconds: Int = 0,
    val rounds: Int = 4,
    val breathsPerRound: Int = 30,
    val bestRetentionSeconds: Int = 0,
    val retentionSeconds: List<Int> = emptyList(),
    val note: String = "",
    val completed: Boolean = true,
)
