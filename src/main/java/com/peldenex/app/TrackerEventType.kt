/*
 * Kinds of event a TrackerEvent can record, serialized by constant name.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

@Serializable
enum class TrackerEventType {
    START,
    NOTE,
    RESTART,
    COMPLETED,
    ARCHIVED,
    RESTORED
}
