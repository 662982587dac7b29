/*
 * Immutable snapshot of one call, compared by value as a data class.
 */
package com.peldenex.app

import com.peldenex.app.data.IceServerDto

/**
 * Defaults give an inactive audio call with blank room, url and token.
 */
data class CallState(
    val isActive: Boolean = false,
    val chatId: String? = null,
    val kind: CallKind = CallKind.AUDIO,
    val room: String = "",
    val url: String = "",
    val token: String = "",
    val iceServers: List<IceServerDto> = emptyList(),
    val error: String? = null
)
