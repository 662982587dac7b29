/*
 * Serializable subtask record; each instance made without an id gets its own random UUID string.
 */
package com.peldenex.app

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class PlannerSubtask(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val isCompleted: Boolean = false,
    val rating: Int = 0,
    val durationMinutes: Int? = null
)
