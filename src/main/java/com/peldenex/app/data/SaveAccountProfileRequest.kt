/*
 * Profile fields sent for serialization, where only firstName is required; other text fields
 * default to empty strings and contacts to an empty list.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SaveAccountProfileRequest(
    val firstName: String,
    val lastName: String = "",
    val about: String = "",
    val avatarUri: String = "",
    val coverUri: String = "",
    val contacts: List<ProfileContactPayload> = emptyList()
)
