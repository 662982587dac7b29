/*
 * Serializable three-level task priority scale, declared in order from lowest to highest.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

@Serializable
enum class PlannerTaskPriority {
    LOW,
    MEDIUM,
    HIGH
}
