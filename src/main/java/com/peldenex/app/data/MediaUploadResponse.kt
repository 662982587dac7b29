/*
 * Serializable upload reply that pairs an ok success flag with the stored file's MediaDto.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadResponse(
    val ok: Boolean,
    val media: MediaDto
)
