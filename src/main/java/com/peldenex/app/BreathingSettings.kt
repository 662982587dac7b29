/*
 * Holds one breathing-session configuration as an immutable value; its defaults describe four
 * rounds of thirty breaths with sounds, vibration, auto-advance and screen-on enabled, and music
 * and voice disabled.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization fills fields missing from decoded
 * input with these values; updates go through copy().
 */
@Serializable
data class BreathingSettings(
    val presetName: String = "Базовая практика",
    val rounds: Int = 4,
    val breathsPerRound: Int = 30,
    val prepareSeconds: Int = 15,
    val retentionMode: BreathingRetentionMode = BreathingRetentionMode.SOFT_GUIDE,
    val targetRetentionSeconds: Int = 90,
    val recoveryHoldSeconds: Int = 15,
    val phaseMusicEnabled: Boolean = false,
    val retentionMusicEnabled: Boolean = false,
    val voiceGuidance: Boolean = false,
    val sounds: Boolean = true,
    val breathSoundsEnabled: Boolean = false,
    val vibration: Boolean = true,
    val autoAdvance: Boolean = true,
    val keepScreenOn: Boolean = true,
    val dimDuringSession: Boolean = true,
)
