/*
 * Serializable event record whose defaults give each new instance a random UUID id, the current
 * time, type NOTE, empty text and null start times.
 */
package com.peldenex.app

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TrackerEvent(
    val id: String = UUID.randomUUID().toString(),
    val type: TrackerEventType = TrackerEventType.NOTE,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val label: String = "",
    val note: String = "",
    val fromStartedAtEpochMillis: Long? = null,
    val toStartedAtEpochMillis: Long? = null
)
