/*
 * Stores each MessageDto passed in as the current value of the shared action-message state.
 */
package com.peldenex.app.features.chats

import com.peldenex.app.data.MessageDto

internal class ActionMessageSetter(private val actionMessage: androidx.compose.runtime.MutableState<MessageDto?>) : Function1<MessageDto, Unit> {
    override fun invoke(it: MessageDto) {
        actionMessage.value = it
    }
}
