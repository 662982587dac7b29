/*
 * Two buckets a tracker can be filed under: active or completed.
 */
package com.peldenex.app.features.tools

internal enum class TrackerFolder {
    ACTIVE,
    COMPLETED,
}
