/*
 * Collects top-level composable lambdas used as icon and label slots in the chat dialog screen, so
 * each is created once and the same instance goes to every caller. Most draw a single filled
 * Material icon with a Russian content description, one wraps another lambda in a button, and two
 * build text content for the recording state. Colors are either fixed values or chat composer
 * colors declared elsewhere in the package.
 */
package com.peldenex.app.features.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SentimentSatisfiedAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.ArrowBack, "Назад")
}

internal val audioCallIcon: @Composable () -> Unit = @Composable {
    // The white tint replaces Icon's default, which follows the surrounding content color, so this
    // icon stays white whatever its container; the video and menu icons below do the same.
    Icon(Icons.Filled.Call, "Аудиозвонок", tint = Color.White)
}

internal val videoCallIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Videocam, "Видеозвонок", tint = Color.White)
}

internal val moreMenuIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.MoreVert, "Меню", tint = Color.White)
}

// Menu button without an action yet
internal val moreMenuButton: @Composable () -> Unit = @Composable {
    // The button's content slot takes the moreMenuIcon lambda directly, so changing that icon also
    // changes this button.
    IconButton(onClick = {}, content = moreMenuIcon)
}

internal val emojiIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.SentimentSatisfiedAlt, "Смайлики")
}

internal val attachFileIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.AttachFile, "Файл")
}

internal val sendIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Send, "Отправить")
}

internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Clear, "Закрыть")
}

/**
 * Same icon and description as closeIcon above but a separate instance, so the two can be changed
 * independently.
 */
internal val composerCloseIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Clear, "Закрыть")
}

internal val switchCameraIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Cameraswitch, "Сменить камеру")
}

internal val closePlayerIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Clear, "Закрыть плеер")
}

internal val composerTintedCloseIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.Clear, "Закрыть", tint = ChatComposerPrimaryText)
}

internal val pinnedRecordingRow: @Composable () -> Unit = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null description marks the lock as decorative, so screen readers skip it and read only
        // the label beside it.
        Icon(Icons.Filled.Lock, contentDescription = null, tint = ChatComposerPrimaryText)
        Text("Запись закреплена", color = ChatComposerPrimaryText, style = MaterialTheme.typography.labelLarge)
    }
}

internal val recordingLimitLabel: @Composable () -> Unit = @Composable {
    // The text is a fixed literal, not derived from any duration value in this code.
    Text(
        text = "До 1:00",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = ChatComposerSecondaryText,
        style = MaterialTheme.typography.labelLarge,
    )
}
