/*
 * Serializable named group of chat ids; when system or chatIds is absent, decoding uses its
 * default.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

@Serializable
data class ChatFolder(
    val id: String,
    val name: String,
    val system: Boolean = false,
    val chatIds: List<String> = emptyList()
)
