/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed device token is uploaded in a background
 * coroutine, and only when a stored auth token exists. Each incoming message's data fields become
 * a payload for MessageNotificationCenter.showIncoming. Both paths read the first value emitted by
 * TokenStore.
 */
package com.peldenex.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.peldenex.app.core.HttpClient
import com.peldenex.app.core.TokenStore
import com.peldenex.app.data.AuthApi
import com.peldenex.app.data.SavePushTokenRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class PeldeNexFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        syncPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data

        val messageId = data["messageId"]?.trim().orEmpty()
        val chatId = data["chatId"]?.trim().orEmpty()
        // Title prefers a non-blank data field, then the notification block's title, then a fixed
        // default; senderName falls back to this title.
        val title = data["title"]?.takeIf { !it.isBlank() } ?: message.notification?.title ?: "PeldeNex"
        val senderName = data["senderName"].orEmpty().ifBlank { title }
        val body = data["body"]?.takeIf { !it.isBlank() } ?: message.notification?.body ?: "Новое сообщение"
        val avatarUrl = data["avatarUrl"]?.trim().orEmpty()
        // A missing or non-numeric sentAt, such as "abc", yields the current time.
        val sentAtMillis = data["sentAt"]?.toLongOrNull() ?: System.currentTimeMillis()

        // Blocks the callback until the token is read; any failure gives null and the notification
        // is still shown.
        val authToken = runCatching {
            runBlocking {
                TokenStore(applicationContext).tokenFlow.first()
            }
        }.getOrNull()

        MessageNotificationCenter.showIncoming(
            this,
            MessageNotificationCenter.IncomingPayload(
                messageId,
                chatId,
                senderName,
                title,
                body,
                avatarUrl,
                sentAtMillis
            ),
            authToken
        )
    }

    private fun syncPushToken(token: String) {
        val appContext = applicationContext
        // runCatching discards network or storage errors, so a failed upload is not retried here.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val authToken = TokenStore(appContext).tokenFlow.first()
                if (!authToken.isNullOrBlank()) {
                    val api = HttpClient.create { authToken }.create(AuthApi::class.java)
                    api.savePushToken(SavePushTokenRequest(token, "android"))
                }
            }
        }
    }
}
