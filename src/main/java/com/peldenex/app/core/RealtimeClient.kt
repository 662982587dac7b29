/*
 * Wraps an OkHttp WebSocket and passes its lifecycle to the four callbacks given at construction.
 * Each text frame is parsed as a JSON object and handed to onEvent, and a frame that is not a JSON
 * object is reported through onFailure. One socket is held at a time: connect closes any earlier
 * one first, and send does nothing before connect has run or after close.
 */
package com.peldenex.app.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RealtimeClient(
    private val onOpen: () -> Unit,
    private val onEvent: (JsonObject) -> Unit,
    private val onClosed: (String?) -> Unit,
    private val onFailure: (String) -> Unit,
) {
    private var socket: WebSocket? = null
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val client = OkHttpClient.Builder().build()

    fun connect(url: String) {
        close()
        val request = Request.Builder().url(url).build()
        socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    this@RealtimeClient.onOpen()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Errors thrown by the event handler are reported as failures too
                    try {
                        val payload = json.parseToJsonElement(text).jsonObject
                        this@RealtimeClient.onEvent(payload)
                    } catch (e: Exception) {
                        this@RealtimeClient.onFailure(e.message ?: "Invalid realtime payload")
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close frame with the same code and reason so the close
                    // handshake completes and onClosed follows.
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // An empty or blank reason reaches the callback as null.
                    this@RealtimeClient.onClosed(reason.ifBlank { null })
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    this@RealtimeClient.onFailure(t.message ?: "Realtime connection failed")
                }
            },
        )
    }

    fun send(text: String) {
        socket?.send(text)
    }

    fun close() {
        // 1000 is the normal-closure status code.
        socket?.close(1000, "client close")
        socket = null
    }
}
