/*
 * Serializable reply holding an ok flag and a non-null username string.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryUsernameVerifyResponse(
    val ok: Boolean,
    val username: String,
)
