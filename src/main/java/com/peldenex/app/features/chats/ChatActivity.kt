package com.peldenex.app.features.chats

enum class ChatActivity(val wireValue: String, val label: String) {
    Typing("typing", "печатает..."),
    RecordingAudio("recording_audio", "записывает голосовое..."),
    RecordingVideo("recording_video", "записывает кружок..."),
    SendingMedia("sending_media", "отправляет медиа..."),
    SendingFile("sending_file", "отправляет файл...");

    companion object {
        fun fromWire(raw: String?): ChatActivity? {
            // Null, blank and padded input are all handled: " Typing " matches typing, and blank
            // gives null.
            val normalized = raw?.trim()?.lowercase().orEmpty()
            if (normalized.isBlank()) return null
            // An unknown wire value gives null rather than an exception.
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
