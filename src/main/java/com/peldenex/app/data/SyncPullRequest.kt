/*
 * Serializable request for changes after sinceRev, with an optional limit and client id that
 * default to null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncPullRequest(
    val sinceRev: Long,
    val limit: Int? = null,
    val clientId: String? = null,
)
