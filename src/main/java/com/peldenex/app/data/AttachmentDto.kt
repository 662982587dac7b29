/*
 * Serializable description of one stored file: its id, name, MIME type, byte size and download
 * URL.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDto(
    val id: String,
    val originalName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val downloadUrl: String,
)
