/*
 * Serializable request body naming one message, where messageId may be null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable data class ReadMessageRequest(val messageId: String?)
