/*
 * Enumerates breathing exercise states, from breathing and retention through recovery hold, pause
 * and completion.
 */
package com.peldenex.app.features.tools

enum class BreathingPhase { BREATHING, RETENTION, RECOVERY_HOLD, PAUSED, COMPLETE }
