/*
 * Maps a list index to the key the given lambda computes for that message.
 */
package com.peldenex.app.features.chats

import com.peldenex.app.data.MessageDto

class ItemKeyFunction(private val key: Function1<MessageDto, Any>, private val items: List<MessageDto>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
