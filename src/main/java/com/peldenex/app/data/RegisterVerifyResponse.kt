/*
 * Holds the single ok flag decoded by kotlinx.serialization from a verification reply.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterVerifyResponse(
    val ok: Boolean
)
