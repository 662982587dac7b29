/*
 * Holds the planner screen's task list, which starts empty unless tasks are passed in.
 */
package com.peldenex.app

data class PlannerUiState(
    val tasks: List<PlannerTaskItem> = emptyList()
)
