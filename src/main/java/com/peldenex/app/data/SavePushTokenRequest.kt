/*
 * Serializable push-token registration body; platform defaults to "android" when unspecified.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SavePushTokenRequest(
    val token: String,
    val platform: String = "android",
)
