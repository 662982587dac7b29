package com.peldenex.app.features.account

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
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
import com.peldenex.app.ProfileContact
import com.peldenex.app.ProfileContactType
import com.peldenex.app.ProfileState
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSecondaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface

fun contactTypeSpec(type: ProfileContactType): ContactTypeSpec = when (type) {
    ProfileContactType.EMAIL -> ContactTypeSpec("Почта", "name@example.com", Icons.Filled.Email)
    ProfileContactType.PHONE -> ContactTypeSpec("Телефон", "+7 900 000-00-00", Icons.Filled.Phone)
    ProfileContactType.WEBSITE -> ContactTypeSpec("Сайт", "https://", Icons.Filled.Public)
    ProfileContactType.INSTAGRAM -> ContactTypeSpec("Instagram", "@username", Icons.Filled.AlternateEmail)
    ProfileContactType.TWITTER -> ContactTypeSpec("X (Twitter)", "@username", Icons.Filled.AlternateEmail)
    ProfileContactType.GITHUB -> ContactTypeSpec("GitHub", "username", Icons.Filled.Link)
    ProfileContactType.LINKEDIN -> ContactTypeSpec("LinkedIn", "username", Icons.Filled.Link)
    ProfileContactType.TELEGRAM -> ContactTypeSpec("Telegram", "@username", Icons.Filled.Send)
    ProfileContactType.LINK -> ContactTypeSpec("Ссылка", "https://", Icons.Filled.Link)
}

@Composable
fun ProfileScreen(profile: ProfileState, username: String, error: String?, onOpenDrawer: () -> Unit, onEdit: () -> Unit) {
    val name = listOf(profile.firstName, profile.lastName).filter { it.isNotBlank() }.joinToString(" ").ifBlank { username }
    AccountPage("Профиль", "@$username", onMenu = onOpenDrawer) {
        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            Text(name, style = MaterialTheme.typography.titleLarge, color = PeldeNexOnSurface)
            if (profile.about.isNotBlank()) Text(profile.about, color = PeldeNexMuted)
            profile.contacts.forEach { c ->
                val spec = contactTypeSpec(c.type)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(spec.icon, contentDescription = null, tint = PeldeNexAccent)
                    Text("${spec.title}: ${c.value}", color = PeldeNexOnSurface)
                }
            }
            PeldeNexError(error)
            PeldeNexPrimaryButton("Редактировать", Modifier.fillMaxWidth(), onClick = onEdit)
        }
    }
}

@Composable
fun ProfileEditScreen(
    profile: ProfileState,
    error: String?,
    onPickImage: (uri: Uri, avatar: Boolean, onUploaded: (String) -> Unit) -> Unit,
    onSave: (ProfileState) -> Unit,
    onBack: () -> Unit,
) {
    var draft by remember(profile) { mutableStateOf(profile) }
    var pickingAvatar by remember { mutableStateOf(true) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val avatar = pickingAvatar
        if (uri != null) onPickImage(uri, avatar) { url -> draft = if (avatar) draft.copy(avatarUri = url) else draft.copy(coverUri = url) }
    }
    AccountPage("Редактирование профиля", onBack = onBack) {
        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            PeldeNexTextField(draft.firstName, { draft = draft.copy(firstName = it) }, "Имя", Modifier.fillMaxWidth())
            PeldeNexTextField(draft.lastName, { draft = draft.copy(lastName = it) }, "Фамилия", Modifier.fillMaxWidth())
            PeldeNexTextField(draft.about, { draft = draft.copy(about = it) }, "О себе", Modifier.fillMaxWidth(), singleLine = false)
            PeldeNexSecondaryButton(if (draft.avatarUri.isBlank()) "Выбрать аватар" else "Аватар выбран", Modifier.fillMaxWidth()) {
                pickingAvatar = true
                picker.launch("image/*")
            }
            PeldeNexSecondaryButton(if (draft.coverUri.isBlank()) "Выбрать обложку" else "Обложка выбрана", Modifier.fillMaxWidth()) {
                pickingAvatar = false
                picker.launch("image/*")
            }
        }
        PeldeNexSectionCard("Контакты", Modifier.fillMaxWidth()) {
            draft.contacts.forEachIndexed { index, c ->
                val spec = contactTypeSpec(c.type)
                fun change(contact: ProfileContact) {
                    draft = draft.copy(contacts = draft.contacts.toMutableList().also { it[index] = contact })
                }
                // Tapping the type moves to the next one.
                PeldeNexGhostButton(spec.title) { change(c.copy(type = ProfileContactType.entries[(c.type.ordinal + 1) % ProfileContactType.entries.size])) }
                PeldeNexTextField(c.value, { change(c.copy(value = it)) }, spec.placeholder, Modifier.fillMaxWidth())
                PeldeNexGhostButton("Удалить контакт") { draft = draft.copy(contacts = draft.contacts.filterIndexed { i, _ -> i != index }) }
            }
            PeldeNexSecondaryButton("Добавить контакт", Modifier.fillMaxWidth()) { draft = draft.copy(contacts = draft.contacts + ProfileContact()) }
        }
        PeldeNexError(error)
        PeldeNexPrimaryButton("Сохранить", Modifier.fillMaxWidth(), enabled = draft.firstName.isNotBlank()) { onSave(draft) }
    }
}
