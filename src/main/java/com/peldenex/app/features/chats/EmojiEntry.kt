/*
 * Holds one emoji symbol together with its list of keywords.
 */
package com.peldenex.app.features.chats

internal data class EmojiEntry(
    val symbol: String,
    val keywords: List<String>,
)
