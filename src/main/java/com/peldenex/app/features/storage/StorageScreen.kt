package com.peldenex.app.features.storage

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.StorageEntry
import com.peldenex.app.StorageEntryType
import com.peldenex.app.StorageUiState
import com.peldenex.app.features.chats.drawerMenuIcon
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSecondaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface

/** Bytes as the Drive shows them: Б, КБ, МБ or ГБ. */
fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f ГБ".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f МБ".format(bytes / (1L shl 20).toDouble())
    bytes >= 1024 -> "${bytes / 1024} КБ"
    else -> "$bytes Б"
}

/** One folder of the Drive: its folders first, then its files; a selected entry gets its actions. */
@Composable
fun StorageScreen(
    state: StorageUiState,
    activeFolderId: String?,
    onOpenDrawer: () -> Unit,
    onOpenFolder: (String?) -> Unit,
    onCreateFolder: (String) -> Unit,
    onImport: (Uri) -> Unit,
    onRename: (StorageEntry, String) -> Unit,
    onMove: (StorageEntry, String?) -> Unit,
    onDelete: (StorageEntry) -> Unit,
) {
    var newFolder by remember { mutableStateOf("") }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var newName by remember { mutableStateOf("") }
    var moving by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(onImport) }
    val current = state.entries.firstOrNull { it.id == activeFolderId }
    val shown = state.entries.filter { it.parentId == activeFolderId }
        .sortedWith(compareBy<StorageEntry> { it.type != StorageEntryType.FOLDER }.thenBy { it.name.lowercase() })

    BackHandler(enabled = current != null) { onOpenFolder(current?.parentId) }
    Column(
        Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PeldeNexTopBar(
            title = current?.name ?: "PeldeNex Drive",
            subtitle = "Занято ${formatBytes(state.usedBytes)} из ${formatBytes(state.quotaBytes)}" + if (state.isSyncing) " · синхронизация" else "",
            navigationContent = { IconButton(onClick = onOpenDrawer, content = drawerMenuIcon) },
        )
        if (current != null) PeldeNexGhostButton("Наверх") { selectedId = null; onOpenFolder(current.parentId) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PeldeNexTextField(newFolder, { newFolder = it }, "Новая папка", Modifier.weight(1f))
            PeldeNexPrimaryButton("Создать") { onCreateFolder(newFolder); newFolder = "" }
        }
        PeldeNexSecondaryButton("Импортировать файл", Modifier.fillMaxWidth()) { picker.launch(arrayOf("*/*")) }
        if (shown.isEmpty()) Text("Папка пуста", color = PeldeNexMuted)
        shown.forEach { entry ->
            val folder = entry.type == StorageEntryType.FOLDER
            Row(
                Modifier.fillMaxWidth().clickable { selectedId = if (selectedId == entry.id) null else entry.id; newName = entry.name; moving = false }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(if (folder) Icons.Filled.Folder else Icons.Filled.InsertDriveFile, null, tint = if (folder) PeldeNexAccent else PeldeNexMuted)
                Text(entry.name, Modifier.weight(1f), color = PeldeNexOnSurface)
                Text(if (folder) "папка" else formatBytes(entry.sizeBytes), color = PeldeNexMuted, style = MaterialTheme.typography.labelSmall)
                if (!entry.isSynced) Text("не синхронизировано", color = PeldeNexMuted, style = MaterialTheme.typography.labelSmall)
            }
            if (selectedId == entry.id) {
                PeldeNexSectionCard {
                    if (folder) PeldeNexPrimaryButton("Открыть", Modifier.fillMaxWidth()) { selectedId = null; onOpenFolder(entry.id) }
                    PeldeNexTextField(newName, { newName = it }, "Новое название", Modifier.fillMaxWidth())
                    PeldeNexGhostButton("Переименовать") { onRename(entry, newName); selectedId = null }
                    PeldeNexGhostButton("Переместить") { moving = !moving }
                    if (moving) {
                        // A folder cannot go into itself or anything it holds.
                        val inside = mutableSetOf(entry.id)
                        do {
                            val more = state.entries.filter { it.parentId in inside && it.id !in inside }.map { it.id }
                            inside += more
                        } while (more.isNotEmpty())
                        val targets = listOf<StorageEntry?>(null) + state.entries.filter { it.type == StorageEntryType.FOLDER && it.id !in inside }
                        targets.filter { it?.id != entry.parentId }.forEach { target ->
                            Text(
                                "→ " + (target?.name ?: "Корень Drive"),
                                Modifier.fillMaxWidth().clickable { onMove(entry, target?.id); selectedId = null }.padding(vertical = 6.dp),
                                color = PeldeNexOnSurface,
                            )
                        }
                    }
                    PeldeNexGhostButton("Удалить") { onDelete(entry); selectedId = null }
                }
            }
        }
    }
}
