/*
 * Groups emoji entries under a section id, title and icon.
 */
package com.peldenex.app.features.chats

private data class EmojiSection(
    val id: String,
    val title: String,
    val icon: String,
    val entries: List<EmojiEntry>,
)
