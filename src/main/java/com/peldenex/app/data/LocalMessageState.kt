package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * State of a message that exists only on this device so far.
 */
@Serializable
enum class LocalMessageState { SENDING, FAILED }
