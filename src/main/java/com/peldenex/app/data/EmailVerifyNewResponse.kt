/*
 * Decodes a success flag together with the returned user, and neither field has a default value.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyNewResponse(
    val ok: Boolean,
    val user: UserDto,
)
