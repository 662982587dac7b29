/*
 * Describes one device record as a data class that kotlinx serialization can encode and decode.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field except createdAt, lastSeenAt and isCurrent, which take their
 * defaults when absent.
 */
@Serializable
data class DeviceDto(
    val id: String,
    val deviceName: String,
    val platform: String,
    val appName: String,
    val userAgent: String,
    val ip: String,
    val createdAt: String? = null,
    val lastSeenAt: String? = null,
    val isCurrent: Boolean = false,
)
