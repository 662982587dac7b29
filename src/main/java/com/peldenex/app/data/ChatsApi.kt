/*
 * Declares the chat backend's HTTP endpoints as a Retrofit interface whose suspend functions each
 * perform one request and return the decoded response. Path templates such as {chatId} are filled
 * from @Path arguments, and the request objects given as @Body are serialized into the request
 * body. ChatsRepository builds an implementation of it and is the layer that calls it.
 */
package com.peldenex.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatsApi {

    /**
     * Every path starts with a slash, so Retrofit resolves it from the host root and drops any
     * path part of the base URL.
     */
    @GET("/api/v1/chats")
    suspend fun getChats(): ChatsResponse

    @GET("/api/v1/chats/{chatId}/messages")
    suspend fun getMessages(
        @Path("chatId") chatId: String,
        @Query("limit") limit: Int = 50
    ): MessagesResponse

    @POST("/api/v1/chats/{chatId}/messages")
    suspend fun sendMessage(
        @Path("chatId") chatId: String,
        @Body body: SendMessageRequest
    ): SendMessageResponse

    /**
     * Edit and forward answer with the same response type as sending a new message.
     */
    @POST("/api/v1/chats/{chatId}/messages/{messageId}/edit")
    suspend fun editMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: EditMessageRequest
    ): SendMessageResponse

    @POST("/api/v1/chats/{chatId}/messages/{messageId}/delete")
    suspend fun deleteMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: DeleteMessageRequest
    ): BasicOkResponse

    @POST("/api/v1/chats/{chatId}/messages/{messageId}/forward")
    suspend fun forwardMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: ForwardMessageRequest
    ): SendMessageResponse

    @POST("/api/v1/chats/{chatId}/read")
    suspend fun markRead(
        @Path("chatId") chatId: String,
        @Body body: ReadMessageRequest
    ): BasicOkResponse

    @POST("/api/v1/chats/start-by-username")
    suspend fun startByUsername(
        @Body body: StartByUsernameRequest
    ): StartByUsernameResponse

    @GET("/api/v1/users/search")
    suspend fun searchUsers(
        @Query("username") username: String
    ): SearchUsersResponse

    @POST("/api/v1/chats")
    suspend fun createChat(
        @Body body: CreateChatRequest
    ): CreateChatResponse

    /**
     * Sent as a multipart request whose single part carries the file along with the name and
     * headers the caller put on it.
     */
    @Multipart
    @POST("/api/v1/media/upload")
    suspend fun uploadMedia(
        @Part file: MultipartBody.Part
    ): MediaUploadResponse

    @GET("/api/v1/realtime")
    suspend fun getRealtimeConfig(): RealtimeConfigResponse

    @POST("/api/v1/calls/token")
    suspend fun getCallToken(@Body body: CallTokenRequest): CallTokenResponse
}
