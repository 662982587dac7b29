/*
 * Serializable reply that pairs an ok flag with the breathing settings.
 */
package com.peldenex.app.data

import com.peldenex.app.BreathingSettings
import kotlinx.serialization.Serializable

@Serializable
data class BreathingSettingsResponse(
    val ok: Boolean,
    val settings: BreathingSettings,
)
