/*
 * Fetches the messages of one chat, by its id, through chatsRepo.
 */
package com.peldenex.app

import com.peldenex.app.data.MessagesResponse

suspend fun AppViewModel.loadMessagesResponse(chatId: String): MessagesResponse = chatsRepo.loadMessages(chatId)
