/*
 * Serializable request body that carries a challenge identifier together with its code.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable data class QrApproveRequest(val challengeId: String, val code: String)
