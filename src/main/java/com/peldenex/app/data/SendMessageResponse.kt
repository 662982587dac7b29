/*
 * Reply to sending a message: an ok flag and a MessageDto.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(val ok: Boolean, val message: MessageDto)
