/*
 * Holds the fields sent to complete a user registration.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Only lastName may be omitted; it then defaults to null.
 */
@Serializable
data class RegisterCompleteRequest(
    val email: String,
    val username: String,
    val password: String,
    val country: String,
    val firstName: String,
    val lastName: String? = null
)
