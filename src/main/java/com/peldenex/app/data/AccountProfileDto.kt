/*
 * Serializable account profile whose fields all have defaults, so JSON missing any key still
 * decodes.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountProfileDto(
    val firstName: String = "",
    val lastName: String = "",
    val about: String = "",
    val avatarUri: String = "",
    val coverUri: String = "",
    val contacts: List<ProfileContactPayload> = emptyList()
)
