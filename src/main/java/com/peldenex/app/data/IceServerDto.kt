package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * One STUN/TURN server of a call token; username and credential only for TURN.
 */
@Serializable
data class IceServerDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
