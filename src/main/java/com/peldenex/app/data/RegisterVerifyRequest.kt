/*
 * Serializable pairing of an email with a code string, both required fields.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterVerifyRequest(
    val email: String,
    val code: String
)
