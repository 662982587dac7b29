/*
 * Serializable request body whose only field is a username string.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StartByUsernameRequest(val username: String)
