/*
 * Serializable request body naming the parent an entry moves to; parentId may be null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StorageMoveRequest(
    val parentId: String? = null,
)
