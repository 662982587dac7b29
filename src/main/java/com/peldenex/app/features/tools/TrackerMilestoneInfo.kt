/*
 * Pairs a milestone's title with preformatted text for the remaining amount.
 */
package com.peldenex.app.features.tools

internal data class TrackerMilestoneInfo(
    val title: String,
    val remainingLabel: String,
)
