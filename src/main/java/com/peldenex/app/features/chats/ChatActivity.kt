/*
 * Turns chat data into short display strings: wire activity codes become Russian status labels,
 * and message bodies become trimmed plain previews, with an attachment summary when the body is
 * empty. The summary is picked from the lowercased MIME type and file name.
 * stripRichTextToPlainText and plainTextToHtml work as a pair: plain input is escaped before HTML
 * decoding, so literal text comes back unchanged. previewHtmlContent uses the stripper only to
 * test whether markup has any visible text.
 */
package com.peldenex.app.features.chats

import androidx.core.text.HtmlCompat
import com.peldenex.app.data.AttachmentDto

enum class ChatActivity(val wireValue: String, val label: String) {
    Typing("typing", "печатает..."),
    RecordingAudio("recording_audio", "записывает голосовое..."),
    RecordingVideo("recording_video", "записывает кружок..."),
    SendingMedia("sending_media", "отправляет медиа..."),
    SendingFile("sending_file", "отправляет файл...");

    companion object {
        fun fromWire(raw: String?): ChatActivity? {
            // Input is trimmed and lowercased first, so " Typing " resolves to Typing; null, blank
            // or unknown codes give null.
            val normalized = raw?.trim()?.lowercase().orEmpty()
            if (normalized.isBlank()) return null
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}

fun chatActivityLabel(raw: String?): String? = ChatActivity.fromWire(raw)?.label

/**
 * Превью сообщения: плоский текст тела (до 240 символов) или, если он пуст, описание вложений.
 * Текст получается через [stripRichTextToPlainText], который корректно обрабатывает `&amp;`,
 * `&lt;` и пр. escape-символы и не ломает структуру переносов.
 */
fun messagePreviewText(body: String?, attachments: List<AttachmentDto> = emptyList()): String {
    // Only the first attachment's name and MIME type are passed on, together with the total count.
    return messagePreviewText(
        body = body,
        attachmentCount = attachments.size,
        firstAttachmentName = attachments.firstOrNull()?.originalName,
        firstAttachmentMimeType = attachments.firstOrNull()?.mimeType,
    )
}

fun messagePreviewText(
    body: String?,
    attachmentCount: Int,
    firstAttachmentName: String? = null,
    firstAttachmentMimeType: String? = null,
): String {
    val text = stripRichTextToPlainText(body)
    // A non-blank body always wins over attachments; after stripping it is cut to 240 UTF-16
    // chars.
    if (text.isNotBlank()) return text.take(240)

    return attachmentPreviewText(
        attachmentCount = attachmentCount,
        firstAttachmentName = firstAttachmentName,
        firstAttachmentMimeType = firstAttachmentMimeType,
    )
}

/** Переводит HTML или простой текст в плоский текст с нормализованными пробелами и переносами. */
fun stripRichTextToPlainText(body: String?): String {
    val raw = body?.trim().orEmpty()
    if (raw.isBlank()) return ""

    // Only text that has both '<' and '>' is decoded as HTML; other text is escaped first, so
    // plain "a &amp; b" stays as it is instead of becoming "a & b".
    val htmlLike = if (raw.contains('<') && raw.contains('>')) raw else plainTextToHtml(raw)
    // Non-breaking spaces become spaces, runs of tabs, carriage returns and spaces become one
    // space, and three or more newlines become a single blank line.
    val plain = HtmlCompat.fromHtml(htmlLike, HtmlCompat.FROM_HTML_MODE_LEGACY)
        .toString()
        .replace('\u00A0', ' ')
        .replace(Regex("[\\t\\r ]+"), " ")
        .replace(Regex("\\n{3,}"), "\n\n")

    // Trailing spaces on each line are dropped after collapsing, then the whole result is trimmed.
    return plain
        .lineSequence()
        .map { it.trimEnd() }
        .joinToString("\n")
        .trim()
}

/** Экранирует спецсимволы HTML и заменяет переносы строк на `<br/>`. */
fun plainTextToHtml(text: String): String {
    // Blank input such as "  \n" gives "" rather than a lone <br/>.
    if (text.isBlank()) return ""
    return buildString(text.length) {
        // Example: "a<b\nc" becomes "a&lt;b<br/>c".
        text.forEach { char ->
            when (char) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                '\n' -> append("<br/>")
                else -> append(char)
            }
        }
    }
}

fun previewHtmlContent(html: String, plainText: String, fallbackInput: String = ""): String {
    val rich = html.trim()
    // The HTML is kept only when it decodes to visible text, so markup like "<p></p>" falls
    // through to the plain text.
    if (stripRichTextToPlainText(rich).isNotBlank()) return rich

    // fallbackInput is used only when plainText is blank.
    val plain = plainText.ifBlank { fallbackInput }.trim()
    if (plain.isBlank()) return ""
    return plainTextToHtml(plain)
}

private fun attachmentPreviewText(
    attachmentCount: Int,
    firstAttachmentName: String?,
    firstAttachmentMimeType: String?,
): String {
    // Zero or a negative count gives the generic new-message label.
    if (attachmentCount <= 0) {
        return "Новое сообщение"
    }
    // With several attachments, only the first one's MIME type picks the label; for example, 3
    // files led by image/png give "📎 3 медиа".
    if (attachmentCount > 1) {
        val mimeType = firstAttachmentMimeType.orEmpty().lowercase()
        return when {
            mimeType.startsWith("image/") || mimeType.startsWith("video/") -> "📎 $attachmentCount медиа"
            else -> "📎 $attachmentCount вложения"
        }
    }

    val mimeType = firstAttachmentMimeType.orEmpty().lowercase()
    val name = firstAttachmentName.orEmpty().lowercase()
    // Order matters: circle_1.mp4 would also match the video rule, so circles are checked first,
    // and PDFs are matched by MIME type or a .pdf name.
    return when {
        isCircleVideoAttachment(name, mimeType) -> "📹 Кружок"
        isAudioAttachment(name, mimeType) -> "🎤 Голосовое сообщение"
        mimeType.startsWith("image/") -> "🖼 Фото"
        mimeType.startsWith("video/") -> "🎬 Видео"
        mimeType == "application/pdf" || name.endsWith(".pdf") -> "📄 PDF"
        else -> "📎 Файл"
    }
}

/**
 * Expects an already lowercased name and MIME type, as attachmentPreviewText passes them; it
 * matches on an audio/ prefix or one of five extensions.
 */
internal fun isAudioAttachment(name: String, mimeType: String): Boolean {
    return mimeType.startsWith("audio/") ||
        name.endsWith(".m4a") ||
        name.endsWith(".aac") ||
        name.endsWith(".mp3") ||
        name.endsWith(".wav") ||
        name.endsWith(".ogg")
}

internal fun isCircleVideoAttachment(name: String, mimeType: String): Boolean {
    val isVideo = mimeType.startsWith("video/") ||
        name.endsWith(".mp4") ||
        name.endsWith(".mov") ||
        name.endsWith(".mkv")
    // Only videos whose name starts with circle_ count, so ordinary clips are not labelled as
    // circles.
    return isVideo && name.startsWith("circle_")
}

/** Тип активности при отправке вложения: медиа (фото/видео) или файл. */
fun chatUploadActivity(displayName: String?, mimeType: String?): ChatActivity {
    val mime = mimeType.orEmpty().lowercase()
    val name = displayName.orEmpty().lowercase()
    // The MIME type is checked first and extensions are only a fallback; audio such as voice.m4a
    // ends up as SendingFile.
    return when {
        mime.startsWith("image/") || mime.startsWith("video/") -> ChatActivity.SendingMedia
        name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp") -> ChatActivity.SendingMedia
        name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".mkv") -> ChatActivity.SendingMedia
        else -> ChatActivity.SendingFile
    }
}
