/*
 * Holds one planner task as an immutable serializable value whose defaults fill in a random UUID
 * id, the current day and creation and update timestamps when constructed.
 */
package com.peldenex.app

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The default dateEpochDay divides epoch milliseconds by 86,400,000 to count whole UTC days, so
 * 172,800,000 ms gives day 2.
 */
@Serializable
data class PlannerTaskItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val dateEpochDay: Long = System.currentTimeMillis() / 86_400_000L,
    val startMinutes: Int? = null,
    val endMinutes: Int? = null,
    val priority: PlannerTaskPriority = PlannerTaskPriority.MEDIUM,
    val categories: List<String> = emptyList(),
    val subtasks: List<PlannerSubtask> = emptyList(),
    val note: String = "",
    val isCompleted: Boolean = false,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
)
