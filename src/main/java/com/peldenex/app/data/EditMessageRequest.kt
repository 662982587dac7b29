package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Requête de modification d'un message : `body` est le nouveau corps.
 */
@Serializable
data class EditMessageRequest(val body: String)
