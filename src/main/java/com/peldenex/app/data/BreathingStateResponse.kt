/*
 * Serializable reply carrying an ok flag, breathing settings and past session summaries.
 */
package com.peldenex.app.data

import com.peldenex.app.BreathingSessionSummary
import com.peldenex.app.BreathingSettings
import kotlinx.serialization.Serializable

/**
 * When the history field is absent, decoding yields an empty list instead of failing.
 */
@Serializable
data class BreathingStateResponse(
    val ok: Boolean,
    val settings: BreathingSettings,
    val history: List<BreathingSessionSummary> = emptyList(),
)
