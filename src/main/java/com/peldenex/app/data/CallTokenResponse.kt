package com.peldenex.app.data

import kotlinx.serialization.Serializable

/** Ответ с токеном звонка. */
@Serializable
data class CallTokenResponse(
    val ok: Boolean,
    val room: String,
    val url: String,
    val token: String,
    val kind: String,
    val ttlSeconds: Int,
    val iceServers: List<IceServerDto> = emptyList(),
)
