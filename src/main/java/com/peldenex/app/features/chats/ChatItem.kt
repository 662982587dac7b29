/*
 * Models a chat list row as either a day label or a message.
 */
package com.peldenex.app.features.chats

import com.peldenex.app.data.MessageDto

private sealed class ChatItem {
    data class Day(val label: String) : ChatItem()
    data class Msg(val message: MessageDto) : ChatItem()
}
