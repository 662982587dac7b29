/*
 * Enum of breath-retention modes, carrying no behavior of its own.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

/**
 * kotlinx serializes each constant by its name, so renaming one changes its encoded form.
 */
@Serializable
enum class BreathingRetentionMode {
    FREE,
    TARGET,
    SOFT_GUIDE,
}
