package com.peldenex.app.data

import kotlinx.serialization.Serializable

/**
 * Réponse listant les appareils du compte. `current` est l'appareil courant
 * (absent par défaut) ; `others` les autres appareils ; `all` tous les
 * appareils du compte. Les listes sont vides par défaut.
 */
@Serializable
data class DevicesResponse(
    val ok: Boolean,
    val current: DeviceDto? = null,
    val others: List<DeviceDto> = emptyList(),
    val all: List<DeviceDto> = emptyList(),
)
