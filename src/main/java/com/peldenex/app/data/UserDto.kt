/*
 * A serializable user record in which id, username and email are required and every profile field
 * is optional.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Optional fields left out of the input decode to their null defaults.
 */
@Serializable
data class UserDto(
    val id: String,
    val username: String,
    val email: String,
    val country: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val profile_about: String? = null,
    val profile_avatar_url: String? = null,
    val profile_cover_url: String? = null,
    val profile_contacts: List<ProfileContactPayload>? = null,
)
