/*
 * Holds one tracked item as an immutable serializable record: its title, start time, meaning,
 * color, status, lifecycle timestamps and event history.
 */
package com.peldenex.app

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated per construction and per decode of a missing field, so an omitted id gets
 * a fresh random UUID each time, and the three timestamp defaults are separate clock reads that
 * can differ.
 */
@Serializable
data class TrackerItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val startedAtEpochMillis: Long = System.currentTimeMillis(),
    val meaning: String = "",
    val colorHex: String = "#7A8FFF",
    val status: TrackerStatus = TrackerStatus.ACTIVE,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
    val completedAtEpochMillis: Long? = null,
    val archivedAtEpochMillis: Long? = null,
    val startNote: String = "",
    val events: List<TrackerEvent> = emptyList(),
)
