/*
 * Names three ways a tracker counter can be shown: human-readable, days or hours.
 */
package com.peldenex.app.features.tools

internal enum class TrackerCounterMode {
    HUMAN,
    DAYS,
    HOURS,
}
