package com.peldenex.app.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3 type scale as it is; the screens adjust weight and spacing where they need to.
 */
val PeldeNexTypography = Typography()
