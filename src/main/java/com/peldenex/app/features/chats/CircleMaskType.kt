/*
 * Enumerates selectable mask shapes, each with a stored key and display title, resolving stored
 * keys back to shapes.
 */
package com.peldenex.app.features.chats

enum class CircleMaskType(
    val storageKey: String,
    val title: String,
) {
    Circle("circle", "Круг"),
    Heart("heart", "Сердце"),
    Cloud("cloud", "Облако"),
    Cat("cat", "Кот"),
    Star("star", "Звезда"),
    RoundedSquare("rounded", "Квадрат"),
    Polygon("polygon", "Многоугольник"),
    Oval("oval", "Овал"),
    Gear("gear", "Шестерня"),
    Flower("flower", "Цветок");

    companion object {
        fun fromStorageKey(raw: String?): CircleMaskType {
            val normalized = raw?.trim()?.lowercase().orEmpty()
            // Null, blank or unknown keys fall back to Circle; for example " Heart " is trimmed
            // and lowercased to "heart", which resolves to Heart.
            return entries.firstOrNull { it.storageKey == normalized } ?: Circle
        }
    }
}
