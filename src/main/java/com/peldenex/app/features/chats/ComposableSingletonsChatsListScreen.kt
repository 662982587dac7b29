/*
 * Holds top-level composable lambdas for the chats list screen: three icon lambdas for the app
 * bar, two empty slot fillers and two plain text labels.
 */
package com.peldenex.app.features.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val drawerMenuIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Menu, contentDescription = "Меню")
}

internal val searchIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Search, contentDescription = "Поиск")
}

/**
 * Uses the same description as drawerMenuIcon, so screen readers announce both icons with the same
 * word.
 */
internal val overflowMenuIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.MoreVert, contentDescription = "Меню")
}

// Slot content that intentionally renders nothing
internal val emptySlotContent: @Composable () -> Unit = @Composable {
}

// Slot content that intentionally renders nothing
internal val emptySlotContentAlt: @Composable () -> Unit = @Composable {
}

/**
 * Text with no explicit style or color, so it takes whatever text style and content color its
 * container provides.
 */
internal val manageFoldersLabel: @Composable () -> Unit = @Composable {
    Text("Управление папками")
}

internal val createGroupLabel: @Composable () -> Unit = @Composable {
    Text("Создать группу")
}
