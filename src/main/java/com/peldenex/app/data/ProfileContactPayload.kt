/*
 * Serializable profile contact with a required string id, type and value.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileContactPayload(val id: String, val type: String, val value: String)
