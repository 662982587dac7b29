/*
 * Serializable request body that names a chat id and a kind string for a call token.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CallTokenRequest(
    val chatId: String,
    val kind: String,
)
