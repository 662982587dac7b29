/*
 * Holds one time span both split into calendar parts and as whole-day, hour and minute totals.
 */
package com.peldenex.app.features.tools

internal data class TrackerBreakdown(
    val years: Long,
    val months: Long,
    val days: Long,
    val hours: Long,
    val minutes: Long,
    val totalDays: Long,
    val totalHours: Long,
    val totalMinutes: Long,
)
