/*
 * Describes a sticker pack by its id, title and icon string.
 */
package com.peldenex.app.features.chats

data class StickerPack(
    val id: String,
    val title: String,
    val icon: String
)
