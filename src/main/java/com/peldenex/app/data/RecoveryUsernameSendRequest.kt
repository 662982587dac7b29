/*
 * Serializable request carrying an email; challengeId defaults to null, so callers may omit it.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryUsernameSendRequest(val email: String, val challengeId: String? = null)
