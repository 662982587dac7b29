/*
 * Serializable record of one stored media file; createdAt may be missing from the input and then
 * defaults to null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaDto(
    val id: String,
    val ownerId: String,
    val originalName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val downloadUrl: String,
    val createdAt: String? = null
)
