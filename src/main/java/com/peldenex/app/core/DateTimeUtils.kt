/*
 * Turns a timestamp string into local "dd.MM.yyyy, HH:mm" text by trying ISO-style patterns in
 * order, and the first one that parses wins. Input that no pattern accepts comes back trimmed but
 * otherwise unchanged.
 */
package com.peldenex.app.core

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

// Список частых форматов, включая вариант "Z"
fun String.toShortDateTime(): String {
    val raw = trim()
    if (raw.isEmpty()) return ""

    val inputPatterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss"
    )
    val output = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()).apply {
        timeZone = TimeZone.getDefault()
    }

    for (pattern in inputPatterns) {
        try {
            val parser = SimpleDateFormat(pattern, Locale.US).apply {
                isLenient = false
                // A pattern with no offset reads its time as UTC, so "…T10:00:00" shows as 13:00
                // on a device set to UTC+3.
                if (!pattern.contains("X") && !pattern.contains("Z")) {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
            }
            val parsed = parser.parse(raw)
            if (parsed != null) return output.format(parsed)
        } catch (_: Exception) {
        }
    }

    // fallback: показываем как пришло
    return raw
}
