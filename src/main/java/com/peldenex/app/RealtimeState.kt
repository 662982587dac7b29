/*
 * Realtime connection status, which starts disconnected with no error recorded.
 */
package com.peldenex.app

data class RealtimeState(
    val isConnected: Boolean = false,
    val lastError: String? = null
)
