/*
 * Serializable recovery send payload: an email plus an optional challengeId, null when not given.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryPasswordSendRequest(val email: String, val challengeId: String? = null)
