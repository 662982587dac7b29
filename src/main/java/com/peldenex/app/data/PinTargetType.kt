/*
 * Kinds of item a pin can target, serialized as the lowercase names below.
 */
package com.peldenex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PinTargetType {
    @SerialName("chat")
    CHAT,

    @SerialName("message")
    MESSAGE,

    @SerialName("media")
    MEDIA,
}
