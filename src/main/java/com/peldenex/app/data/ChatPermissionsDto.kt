/*
 * Holds chat permission flags read through kotlinx.serialization; any flag missing from the input
 * defaults to true.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatPermissionsDto(
    val sendMessages: Boolean = true,
    val sendMedia: Boolean = true,
    val sendStickers: Boolean = true,
    val addMembers: Boolean = true,
)
