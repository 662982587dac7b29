/*
 * Copies a message's body text to the clipboard; a message with a null body copies an empty
 * string.
 */
package com.peldenex.app.features.chats

import com.peldenex.app.data.MessageDto

internal class CopyMessageAction(private val clipboardManager: androidx.compose.ui.platform.ClipboardManager) : Function1<MessageDto, Unit> {
    override fun invoke(it: MessageDto) {
        clipboardManager.setText(androidx.compose.ui.text.AnnotatedString(it.body ?: ""))
    }
}
