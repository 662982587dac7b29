/*
 * Immutable profile snapshot; every text field defaults to an empty string, and contacts default
 * to an empty list.
 */
package com.peldenex.app

data class ProfileState(
    val firstName: String = "",
    val lastName: String = "",
    val nickname: String = "",
    val birthday: String = "",
    val about: String = "",
    val coverUri: String = "",
    val avatarUri: String = "",
    val contacts: List<ProfileContact> = emptyList()
)
