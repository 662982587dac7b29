/*
 * Wraps ChatsApi so callers pass plain values instead of request objects, building each body and
 * returning the server's response unchanged. The API is created once per repository through
 * HttpClient, using the supplied token lambda, and every method is a suspend call that must run
 * inside a coroutine. Only sendMessage and editMessage change their input before sending it.
 * Failures from the network call are not caught here and reach the caller.
 */
package com.peldenex.app.data

import com.peldenex.app.core.HttpClient
import okhttp3.MultipartBody

class ChatsRepository(
    private val tokenProvider: () -> String?
) {
    /**
     * Built eagerly at construction, so one Retrofit proxy serves every call; the client receives
     * the lambda itself rather than a token string.
     */
    private val api: ChatsApi = HttpClient.create(tokenProvider).create(ChatsApi::class.java)

    suspend fun loadChats(): ChatsResponse = api.getChats()

    suspend fun loadMessages(chatId: String, limit: Int = 50): MessagesResponse {
        return api.getMessages(chatId = chatId, limit = limit)
    }

    suspend fun sendMessage(
        chatId: String,
        body: String?,
        mediaIds: List<String> = emptyList(),
        replyToMessageId: String? = null
    ): SendMessageResponse {
        return api.sendMessage(
            chatId = chatId,
            body = SendMessageRequest(
                body = body?.trim()?.takeIf { it.isNotBlank() },
                mediaIds = mediaIds.takeIf { it.isNotEmpty() },
                replyToMessageId = replyToMessageId
            )
        )
    }

    /**
     * Trims but does not turn blank text into null, so "   " is sent as an empty string.
     */
    suspend fun editMessage(chatId: String, messageId: String, body: String): SendMessageResponse {
        return api.editMessage(
            chatId = chatId,
            messageId = messageId,
            body = EditMessageRequest(body = body.trim())
        )
    }

    suspend fun deleteMessage(chatId: String, messageId: String, forAll: Boolean): BasicOkResponse {
        return api.deleteMessage(
            chatId = chatId,
            messageId = messageId,
            body = DeleteMessageRequest(forAll = forAll)
        )
    }

    suspend fun forwardMessage(chatId: String, messageId: String, targetChatId: String): SendMessageResponse {
        return api.forwardMessage(
            chatId = chatId,
            messageId = messageId,
            body = ForwardMessageRequest(targetChatId = targetChatId)
        )
    }

    /**
     * A null messageId is forwarded as a null messageId.
     */
    suspend fun markRead(chatId: String, messageId: String?): BasicOkResponse {
        return api.markRead(
            chatId = chatId,
            body = ReadMessageRequest(messageId = messageId)
        )
    }

    suspend fun startByUsername(username: String): StartByUsernameResponse {
        return api.startByUsername(
            body = StartByUsernameRequest(username = username)
        )
    }

    suspend fun searchUsers(username: String): SearchUsersResponse {
        return api.searchUsers(username = username)
    }

    /**
     * The defaults fill every optional field of the request, so only title, kind and memberIds
     * must be given; all values pass through without checks.
     */
    suspend fun createChat(
        title: String,
        kind: String,
        memberIds: List<String>,
        description: String = "",
        avatarUrl: String = "",
        coverUrl: String = "",
        isPublic: Boolean = false,
        publicSlug: String = "",
        historyVisible: Boolean = true,
        topicsEnabled: Boolean = false,
        reactionsMode: String = "all",
        permissions: ChatPermissionsDto = ChatPermissionsDto()
    ): CreateChatResponse {
        return api.createChat(
            body = CreateChatRequest(
                title = title,
                kind = kind,
                memberIds = memberIds,
                description = description,
                avatarUrl = avatarUrl,
                coverUrl = coverUrl,
                isPublic = isPublic,
                publicSlug = publicSlug,
                historyVisible = historyVisible,
                topicsEnabled = topicsEnabled,
                reactionsMode = reactionsMode,
                permissions = permissions
            )
        )
    }

    suspend fun uploadMedia(file: MultipartBody.Part): MediaUploadResponse {
        return api.uploadMedia(file = file)
    }

    suspend fun getRealtimeConfig(): RealtimeConfigResponse {
        return api.getRealtimeConfig()
    }

    suspend fun getCallToken(chatId: String, kind: String): CallTokenResponse {
        return api.getCallToken(CallTokenRequest(chatId = chatId, kind = kind))
    }
}
