package com.peldenex.app

/**
 * Defaults describe a fresh state: safety unacknowledged, empty history, no latest result.
 */
data class BreathingUiState(
    val safetyAcknowledged: Boolean = false,
    val settings: BreathingSettings = BreathingSettings(),
    val history: List<BreathingSessionSummary> = emptyList(),
    val latestResult: BreathingSessionSummary? = null,
    // Why the last server call failed; the settings and sessions stay on the device.
    val error: String? = null,
)
