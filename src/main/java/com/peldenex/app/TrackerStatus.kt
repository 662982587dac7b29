/*
 * Three serializable tracker states, encoded by constant name.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

@Serializable
enum class TrackerStatus {
    ACTIVE,
    COMPLETED,
    ARCHIVED
}
