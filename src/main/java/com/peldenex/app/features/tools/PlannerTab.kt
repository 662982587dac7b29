/*
 * Lists the planner's three tabs, each pairing a fixed label with a filled Material icon.
 */
package com.peldenex.app.features.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class PlannerTab(
    val label: String,
    val icon: ImageVector,
) {
    /**
     * Declaration order fixes values() order and ordinals, so reordering constants changes any
     * iteration over them.
     */
    CALENDAR("Календарь", Icons.Filled.CalendarToday),
    TASKS("Задачи", Icons.Filled.CheckCircle),
    WHEEL("Колесо", Icons.Filled.AutoAwesome),
}
