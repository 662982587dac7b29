/*
 * Serializable reply pairing an ok flag with one AccountProfileDto, returned by
 * AuthApi.accountProfile.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountProfileResponse(
    val ok: Boolean,
    val profile: AccountProfileDto,
)
