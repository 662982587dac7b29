/*
 * Serializable save-profile response: ok flag plus updated user and profile, all required when
 * decoding.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SaveAccountProfileResponse(
    val ok: Boolean,
    val user: UserDto,
    val profile: AccountProfileDto,
)
