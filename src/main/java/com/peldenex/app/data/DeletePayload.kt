/*
 * Wraps a single string id as a kotlinx.serialization data class.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeletePayload(val id: String)
