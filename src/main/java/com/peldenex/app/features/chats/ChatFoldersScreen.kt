/*
 * A Compose screen for managing chat folders: a card with a text field and button for creating a
 * folder, then one card per non-system folder with its name field and move up, move down and
 * delete buttons. The screen owns only the draft name for a new folder. Every create, rename,
 * reorder and delete goes straight to the caller's callbacks, and the list is redrawn from
 * whatever `folders` the caller passes next.
 */
package com.peldenex.app.features.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.ChatFolder
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar

@Composable
fun ChatFoldersScreen(
    folders: List<ChatFolder>,
    onCreate: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onMoveUp: (String) -> Unit,
    onMoveDown: (String) -> Unit,
    onBack: () -> Unit,
) {
    // `rememberSaveable` keeps the draft across recomposition and configuration changes; nothing
    // else here is stored locally.
    var newName by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PeldeNexTopBar(
            title = "Папки",
            subtitle = "Управление папками",
            navigationIcon = Icons.Filled.ArrowBack,
            onNavigationClick = onBack,
        )

        PeldeNexSectionCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                PeldeNexTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = "Название папки",
                    modifier = Modifier.weight(1f)
                )
                // `onCreate` receives the text exactly as typed, including an empty or blank
                // string, since nothing is checked or trimmed here; the field is cleared right
                // after the call.
                PeldeNexPrimaryButton(
                    text = "Добавить",
                    onClick = {
                        onCreate(newName)
                        newName = ""
                    }
                )
            }
        }

        // System folders are skipped, so they cannot be renamed, moved or deleted from this
        // screen; the cards keep the order of the caller's list.
        folders.filter { !it.system }.forEach { folder ->
            PeldeNexSectionCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field shows `folder.name` from the caller rather than a local copy, so
                    // each keystroke calls `onRename` with the full new text. The field only
                    // changes once an updated list comes back.
                    PeldeNexTextField(
                        value = folder.name,
                        onValueChange = { onRename(folder.id, it) },
                        label = "Название",
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The move buttons pass just the id; what happens at the first or last
                        // position is up to the callback. Hidden system folders still sit in the
                        // caller's list.
                        PeldeNexPrimaryButton("Вверх", onClick = { onMoveUp(folder.id) })
                        PeldeNexPrimaryButton("Вниз", onClick = { onMoveDown(folder.id) })
                        // Deletion fires at once, with no confirmation step.
                        PeldeNexPrimaryButton("Удалить", onClick = { onDelete(folder.id) })
                    }
                }
            }
        }

        // This uses the same `onBack` as the top bar's navigation icon.
        PeldeNexGhostButton(text = "Назад", onClick = onBack)
    }
}
