/*
 * Kotlinx-serializable holder for a login and password, encoded as two string fields.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginStartRequest(
    val login: String,
    val password: String
)
