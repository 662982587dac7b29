package com.peldenex.app.features.chats

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.GroupCreateState
import com.peldenex.app.GroupCreateStep
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSecondaryButton
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface

/** A new group in three steps: members, profile, settings; the last one creates it. */
@Composable
fun GroupCreateScreen(
    state: GroupCreateState,
    onChange: ((GroupCreateState) -> GroupCreateState) -> Unit,
    onSearch: (String) -> Unit,
    onPickImage: (uri: Uri, avatar: Boolean) -> Unit,
    onSubmit: () -> Unit,
    onClose: () -> Unit,
) {
    var pickingAvatar by remember { mutableStateOf(true) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { onPickImage(it, pickingAvatar) } }
    val step = state.step
    val back = { if (step == GroupCreateStep.MEMBERS) onClose() else onChange { it.copy(step = GroupCreateStep.entries[step.ordinal - 1]) } }
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PeldeNexTopBar(
            title = "Новая группа",
            subtitle = when (step) {
                GroupCreateStep.MEMBERS -> "Участники"
                GroupCreateStep.PROFILE -> "Профиль"
                GroupCreateStep.SETTINGS -> "Настройки"
            },
            navigationContent = { IconButton(onClick = back, content = backIcon) },
        )
        when (step) {
            GroupCreateStep.MEMBERS -> {
                state.members.forEach { user ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("@${user.username}", Modifier.weight(1f), color = PeldeNexOnSurface)
                        IconButton(onClick = { onChange { s -> s.copy(members = s.members - user) } }, content = removeIcon)
                    }
                }
                PeldeNexTextField(state.query, onSearch, "Поиск по логину", Modifier.fillMaxWidth())
                state.results.forEach { user ->
                    val added = state.members.any { it.id == user.id }
                    Row(
                        Modifier.fillMaxWidth().clickable { if (!added) onChange { s -> s.copy(members = s.members + user) } }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("@${user.username}", color = PeldeNexOnSurface)
                        Text("${user.firstName} ${user.lastName}".trim(), Modifier.weight(1f).padding(start = 8.dp), color = PeldeNexMuted)
                        if (added) checkIcon()
                    }
                }
            }
            GroupCreateStep.PROFILE -> {
                PeldeNexTextField(state.title, { v -> onChange { it.copy(title = v) } }, "Название", Modifier.fillMaxWidth())
                PeldeNexTextField(state.description, { v -> onChange { it.copy(description = v) } }, "Описание", Modifier.fillMaxWidth(), singleLine = false)
                PeldeNexSecondaryButton(if (state.avatarUri.isBlank()) "Выбрать аватар" else "Аватар выбран") { pickingAvatar = true; picker.launch("image/*") }
                PeldeNexSecondaryButton(if (state.coverUri.isBlank()) "Выбрать обложку" else "Обложка выбрана") { pickingAvatar = false; picker.launch("image/*") }
            }
            GroupCreateStep.SETTINGS -> {
                SwitchRow("Публичная группа", state.isPublic) { v -> onChange { it.copy(isPublic = v) } }
                if (state.isPublic) PeldeNexTextField(state.publicSlug, { v -> onChange { it.copy(publicSlug = v) } }, "Публичная ссылка", Modifier.fillMaxWidth())
                SwitchRow("История видна новым участникам", state.historyVisible) { v -> onChange { it.copy(historyVisible = v) } }
                SwitchRow("Темы", state.topicsEnabled) { v -> onChange { it.copy(topicsEnabled = v) } }
                Text("Реакции", color = PeldeNexMuted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("all" to "Все", "none" to "Выключены").forEach { (mode, label) ->
                        FilterChip(selected = state.reactionsMode == mode, onClick = { onChange { it.copy(reactionsMode = mode) } }, label = { Text(label) })
                    }
                }
                val p = state.permissions
                SwitchRow("Участники пишут сообщения", p.sendMessages) { v -> onChange { it.copy(permissions = p.copy(sendMessages = v)) } }
                SwitchRow("Участники отправляют медиа", p.sendMedia) { v -> onChange { it.copy(permissions = p.copy(sendMedia = v)) } }
                SwitchRow("Участники отправляют стикеры", p.sendStickers) { v -> onChange { it.copy(permissions = p.copy(sendStickers = v)) } }
                SwitchRow("Участники приглашают других", p.addMembers) { v -> onChange { it.copy(permissions = p.copy(addMembers = v)) } }
            }
        }
        PeldeNexError(state.error)
        if (step == GroupCreateStep.SETTINGS) {
            PeldeNexPrimaryButton("Создать группу", Modifier.fillMaxWidth(), enabled = !state.isSubmitting, onClick = onSubmit)
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                IconButton(
                    onClick = { onChange { it.copy(step = GroupCreateStep.entries[step.ordinal + 1]) } },
                    modifier = Modifier.background(PeldeNexAccent, CircleShape),
                    content = nextIcon,
                )
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = PeldeNexOnSurface)
        Switch(checked = checked, onCheckedChange = null)
    }
}
