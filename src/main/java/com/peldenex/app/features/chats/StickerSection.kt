/*
 * Holds a section title and the ordered list of its sticker strings.
 */
package com.peldenex.app.features.chats

data class StickerSection(
    val title: String,
    val stickers: List<String>
)
