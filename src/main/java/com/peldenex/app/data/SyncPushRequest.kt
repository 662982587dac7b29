/*
 * Serializable batch of mutations to push; clientId may be left out and then defaults to null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushRequest(
    val clientId: String? = null,
    val mutations: List<SyncMutation>
)
