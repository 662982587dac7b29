/*
 * Turns a per-message content-type lambda into an index lookup on the list; bad indexes throw.
 */
package com.peldenex.app.features.chats

import com.peldenex.app.data.MessageDto

class ItemContentTypeFunction(private val contentType: Function1<MessageDto, Any?>, private val items: List<MessageDto>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
