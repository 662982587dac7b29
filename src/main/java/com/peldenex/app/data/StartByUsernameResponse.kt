/*
 * Serializable reply holding an ok flag and a chat; created defaults to false when omitted.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StartByUsernameResponse(
    val ok: Boolean,
    val chat: ChatDto,
    val created: Boolean = false,
)
