/*
 * One profile contact entry pairing a type with its text, defaulting to email.
 */
package com.peldenex.app

import java.util.UUID

data class ProfileContact(
    val id: String = UUID.randomUUID().toString(),
    val type: ProfileContactType = ProfileContactType.EMAIL,
    val value: String = ""
)
