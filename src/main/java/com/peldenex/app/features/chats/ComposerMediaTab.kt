/*
 * Defines the three composer media tabs, each with a display title.
 */
package com.peldenex.app.features.chats

private enum class ComposerMediaTab(val title: String) {
    Emoji("Эмодзи"),
    Gif("GIF"),
    Stickers("Стикеры"),
}
