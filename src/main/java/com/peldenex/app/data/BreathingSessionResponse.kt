/*
 * Server reply after saving a session: a success flag plus a session summary.
 */
package com.peldenex.app.data

import com.peldenex.app.BreathingSessionSummary
import kotlinx.serialization.Serializable

@Serializable
data class BreathingSessionResponse(val ok: Boolean, val session: BreathingSessionSummary)
