/*
 * Reply to registration completion: an ok flag plus the resulting user.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterCompleteResponse(
    val ok: Boolean,
    val user: UserDto
)
