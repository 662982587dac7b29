/*
 * Groups the title, placeholder text and icon for one contact type.
 */
package com.peldenex.app.features.account

import androidx.compose.ui.graphics.vector.ImageVector

data class ContactTypeSpec(
    val title: String,
    val placeholder: String,
    val icon: ImageVector,
)
