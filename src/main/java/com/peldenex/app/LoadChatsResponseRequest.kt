/*
 * Fetches the chat list through chatsRepo, suspending until the repository returns.
 */
package com.peldenex.app

import com.peldenex.app.data.ChatsResponse

suspend fun AppViewModel.loadChatsResponse(): ChatsResponse = chatsRepo.loadChats()
