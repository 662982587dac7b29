/*
 * Carries one forAll flag, which defaults to false when missing from decoded input.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMessageRequest(
    val forAll: Boolean = false,
)
