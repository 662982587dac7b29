/*
 * Serializable pinned and muted id sets; both start empty, and repeated ids collapse.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

@Serializable
data class ChatPrefs(
    val pinnedIds: Set<String> = emptySet(),
    val mutedIds: Set<String> = emptySet()
)
