package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Requête d'envoi du code à l'adresse email actuelle. `challengeId` est
 * facultatif.
 */
@Serializable
data class EmailSendCurrentRequest(val challengeId: String? = null)
