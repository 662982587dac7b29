/*
 * Holds one quality's display text, icon and marker lines, all preformatted as strings for
 * rendering.
 */
package com.peldenex.app.features.tools

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PhysicalQualityUi(
    val title: String,
    val score: String,
    val icon: ImageVector,
    val summary: String,
    val markers: List<String>,
    val benefit: String,
)
