/*
 * Holds one folder record as an immutable value for kotlinx.serialization.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, color and deletedAt default to null if missing; every other field is required.
 */
@Serializable
data class Folder(
    val id: String,
    val title: String,
    val sortOrder: Int,
    val color: String? = null,
    val isSystem: Boolean,
    val rev: Long,
    val deletedAt: String? = null,
    val updatedAt: String,
)
