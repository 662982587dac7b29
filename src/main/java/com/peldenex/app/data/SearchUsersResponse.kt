/*
 * Serializable user-search response; a missing users field decodes as an empty list.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchUsersResponse(
    val ok: Boolean,
    val users: List<UserSearchDto> = emptyList(),
)
