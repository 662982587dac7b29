/*
 * Shows the account's signed-in sessions as one scrollable list, with the current device in its
 * own section and the other devices below it. The caller owns the device data and the logout
 * actions and passes them in as parameters and callbacks. The screen keeps only local UI state:
 * which dialog is open and which device's details are shown. Picking a device's settings button
 * swaps the whole list for a details view of that device, and its back action returns to the list.
 * Both the cards and the details view label devices through resolveDeviceName, which falls back to
 * the phone's own Build name for the current device.
 */
package com.peldenex.app.features.account

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldenex.app.core.toShortDateTime
import com.peldenex.app.data.DeviceDto
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.ui.theme.PeldeNexSurface
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant

/**
 * The list and details views are chosen inside this one composable, so navigation between them
 * needs no navigation library and happens only through selectedDeviceForDetails.
 */
@Composable
fun DevicesScreen(
    current: DeviceDto?,
    others: List<DeviceDto>,
    error: String?,
    onLogoutCurrent: () -> Unit,
    onLogoutOthers: () -> Unit,
    onBack: () -> Unit,
) {
    // The three flags below decide what is drawn: a non-null selectedDeviceForDetails replaces the
    // list, and each dialog flag adds a dialog on top of the list.
    var showAutoTerminateDialog by remember { mutableStateOf(false) }
    var showTerminateOthersConfirm by remember { mutableStateOf(false) }
    var selectedDeviceForDetails by remember { mutableStateOf<DeviceDto?>(null) }
    // The scroll state is remembered before the early return below, so it stays in composition
    // while details are shown and the list keeps its scroll position on return.
    val scrollState = rememberScrollState()

    // The `!!` on the next line holds because this branch runs only after the null check, and the
    // value is read into a local once.
    if (selectedDeviceForDetails != null) {
        val dto = selectedDeviceForDetails!!
        // A device counts as current if the server marks it so or if its id matches the `current`
        // parameter, so details opened from either section agree on that flag.
        val isDetailsCurrent = dto.isCurrent || (current != null && current.id == dto.id)
        DeviceDetailsScreen(
            device = dto,
            isCurrentDevice = isDetailsCurrent,
            onLogout = { 
                if (isDetailsCurrent) onLogoutCurrent()
                selectedDeviceForDetails = null 
            },
            onBack = { selectedDeviceForDetails = null }
        )
        // Returning here skips the list and both dialogs, so at most one of the two views is
        // composed at a time.
        return
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxSize()) {
        PeldeNexTopBar("Устройства", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PeldeNexError(error)

            PeldeNexPrimaryButton(
                "Подключить устройство",
                onClick = { },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            )

            Text(
                "Официальные приложения доступны для Android, iOS, Windows, macOS и Linux.",
                color = PeldeNexMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )

            // Auto-terminate settings row
            PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
                // Tapping anywhere on the row opens the auto-terminate dialog; the chevron is
                // decoration only and has no click handler of its own.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showAutoTerminateDialog = true }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Автоматически завершить сеансы",
                            color = PeldeNexOnSurface,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            "если сеанс не активен 3 месяца",
                            color = PeldeNexMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = PeldeNexMuted)
                }
            }

            // Current Device Section
            if (current != null) {
                Text("Это устройство", color = PeldeNexAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 4.dp))
                DeviceCard(dto = current, isCurrentDevice = true, onSettingsClick = { selectedDeviceForDetails = current })
            }

            // Active Other Sessions Section
            if (others.isNotEmpty()) {
                Text("Другие устройства", color = PeldeNexAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 4.dp, top = 8.dp))
                
                // This only opens a confirmation dialog; onLogoutOthers is not called until that
                // dialog is confirmed.
                Surface(
                    onClick = { showTerminateOthersConfirm = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFF3B1E1E)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("Завершить все другие сеансы", fontWeight = FontWeight.SemiBold)
                    }
                }
                
                // Each card's settings click captures its own dto, so the details view opens for
                // the tapped device. For example, three entries give three cards and a count of 3
                // below them.
                others.forEach { dto ->
                    DeviceCard(dto = dto, isCurrentDevice = false, onSettingsClick = { selectedDeviceForDetails = dto })
                }

                Text(
                    "Активных других сеансов: ${others.size}",
                    color = PeldeNexMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // The bottom spacer keeps the last card clear of the scroll edge.
            Spacer(Modifier.height(20.dp))
        }
    }

    if (showAutoTerminateDialog) {
        // The dialog is composed only while the flag is true, so its remembered selection starts
        // fresh each time it opens.
        AutoTerminateDialog(onDismiss = { showAutoTerminateDialog = false })
    }

    if (showTerminateOthersConfirm) {
        // The parent's logout runs before the dialog hides. Dismissing the dialog by the back
        // gesture, an outside tap or "Отмена" only clears the flag.
        TerminateOthersConfirmDialog(
            onConfirm = { 
                onLogoutOthers()
                showTerminateOthersConfirm = false 
            },
            onDismiss = { showTerminateOthersConfirm = false }
        )
    }
}

/**
 * Draws one session as a card with an icon, name, app, IP and last-seen line, plus a settings
 * button that reports the tap through onSettingsClick.
 */
@Composable
private fun DeviceCard(dto: DeviceDto, isCurrentDevice: Boolean = false, onSettingsClick: () -> Unit) {
    PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Surface(modifier = Modifier.size(48.dp), shape = RoundedCornerShape(14.dp), color = PeldeNexSurfaceVariant) {
                Box(contentAlignment = Alignment.Center) {
                    // The icon depends only on whether appName contains "Web" in any case. For
                    // example, "PeldeNex web" gets the Devices icon and "PeldeNex" gets the
                    // Smartphone icon.
                    Icon(
                        imageVector = if (dto.appName.contains("Web", ignoreCase = true)) Icons.Filled.Devices else Icons.Filled.Smartphone,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = PeldeNexAccent
                    )
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                // isCurrentDevice is passed through so the card for the current session can fall
                // back to this phone's Build name.
                Text(
                    resolveDeviceName(dto, isCurrentDevice),
                    color = PeldeNexOnSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    dto.appName,
                    color = PeldeNexMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // The IP is shown as it is, with no fallback text when it is blank.
                Text(
                    "IP: ${dto.ip}",
                    color = PeldeNexMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // A null lastSeenAt becomes an empty string, and a blank formatted time hides the
                // whole "last seen" line.
                val timeText = dto.lastSeenAt?.toShortDateTime().orEmpty()
                if (timeText.isNotBlank()) {
                    Text(
                        "Был(а) в сети $timeText",
                        color = PeldeNexMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The settings button gets its click handling from Surface's onClick overload, which
            // also makes it clickable as a whole 36dp tile.
            Surface(
                onClick = onSettingsClick,
                modifier = Modifier.size(36.dp),
                shape = RoundedCornerShape(10.dp),
                color = PeldeNexSurfaceVariant
            ) {
                Icon(Icons.Filled.Settings, contentDescription = "Настройки", modifier = Modifier.padding(8.dp), tint = PeldeNexMuted)
            }
        }
    }
}

/**
 * Offers a choice of inactivity periods as radio rows. The choice lives only in local state, and
 * its one button closes the dialog through onDismiss.
 */
@Composable
private fun AutoTerminateDialog(onDismiss: () -> Unit) {
    val options = listOf("10 секунд", "1 неделя", "3 месяца", "6 месяцев", "1 год")
    // The initial value must equal one of the option strings exactly, or no radio button would
    // start selected.
    var selectedOption by remember { mutableStateOf("3 месяца") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PeldeNexGhostButton("Отмена", onClick = onDismiss)
        },
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Text("Автоматическое завершение сеанса", color = PeldeNexOnSurface, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
                Text("если сеанс не активен", color = PeldeNexMuted, style = MaterialTheme.typography.bodyMedium)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row draws one option. Tapping the row or its radio button sets the same
                // state, so both targets behave alike.
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedOption = option }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedOption == option,
                            onClick = { selectedOption = option },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = PeldeNexAccent,
                                unselectedColor = PeldeNexMuted
                            )
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(option, color = PeldeNexOnSurface)
                    }
                }
            }
        },
        containerColor = PeldeNexSurface,
        shape = RoundedCornerShape(24.dp)
    )
}

@Composable
private fun TerminateOthersConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Only the "Завершить" button reaches onConfirm. Every other way of closing the dialog goes to
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PeldeNexGhostButton("Завершить", onClick = onConfirm)
        },
        dismissButton = {
            PeldeNexGhostButton("Отмена", onClick = onDismiss)
        },
        title = {
            Text("Завершить все другие сеансы?", color = PeldeNexOnSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Text("Вы выйдете на всех устройствах, кроме текущего.", color = PeldeNexMuted, style = MaterialTheme.typography.bodyMedium)
        },
        containerColor = PeldeNexSurface,
        shape = RoundedCornerShape(24.dp),
    )
}

/**
 * Full-screen view of one session. Its fields fall back to placeholder text when missing, and the
 * logout button appears only for the current device.
 */
@Composable
private fun DeviceDetailsScreen(
    device: DeviceDto,
    isCurrentDevice: Boolean,
    onLogout: () -> Unit,
    onBack: () -> Unit
) {
    // The calls switch is remembered here only, so it starts checked each time this view enters
    // composition, and its value is not passed to the caller.
    var acceptCalls by remember { mutableStateOf(true) }
    val scrollState = rememberScrollState()

    Column(modifier = Modifier.fillMaxSize()) {
        PeldeNexTopBar("Детали устройства", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon rule matches DeviceCard, so a device shows the same icon in the list and in
            // its details.
            Surface(modifier = Modifier.size(64.dp), shape = RoundedCornerShape(18.dp), color = PeldeNexSurfaceVariant) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = if (device.appName.contains("Web", ignoreCase = true)) Icons.Filled.Devices else Icons.Filled.Smartphone,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = PeldeNexAccent
                    )
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(resolveDeviceName(device, isCurrentDevice), color = PeldeNexOnSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                Text("Имя устройства", color = PeldeNexMuted, style = MaterialTheme.typography.bodySmall)
            }

            // The name card repeats the headline name, since both come from resolveDeviceName with
            // the same arguments.
            DeviceDetailItem("Название устройства", resolveDeviceName(device, isCurrentDevice))
            // A blank app name shows "Неизвестно" rather than an empty value line.
            DeviceDetailItem("Приложение", device.appName.ifBlank { "Неизвестно" })
            // A blank IP still keeps the "По IP:" prefix and only the address part is replaced,
            // giving "По IP: неизвестно".
            DeviceDetailItem("Геопозиция", "По IP: ${device.ip.ifBlank { "неизвестно" }}")
            // Null timestamps show "Неизвестно", but a timestamp that formats to an empty string
            // is shown as empty, unlike the blank check in DeviceCard.
            DeviceDetailItem("Дата входа", device.createdAt?.toShortDateTime() ?: "Неизвестно")
            DeviceDetailItem("Последняя активность", device.lastSeenAt?.toShortDateTime() ?: "Неизвестно")

            PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Принимать звонки", color = PeldeNexOnSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Text("Использовать это устройство для звонков", color = PeldeNexMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(
                        checked = acceptCalls,
                        onCheckedChange = { acceptCalls = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = PeldeNexAccent,
                            uncheckedThumbColor = PeldeNexMuted,
                            uncheckedTrackColor = PeldeNexSurfaceVariant
                        )
                    )
                }
            }

            // Other sessions get no logout button here. Ending them is possible only through the
            // terminate-all dialog on the list.
            if (isCurrentDevice) {
                Surface(
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF421212)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("Выйти из профиля", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Draws a bold label over its muted value inside a full-width section card.
 */
@Composable
private fun DeviceDetailItem(label: String, value: String) {
    PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, color = PeldeNexOnSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text(value, color = PeldeNexMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A stored device name wins unless it is blank or contains "unknown" in any case. Otherwise a
 * label is guessed from platform, app name and user agent, all searched as one lowercase string:
 * platform "Android", app "PeldeNex", empty agent gives "android peldenex " and so "Android device".
 */
private fun resolveDeviceName(dto: DeviceDto, isCurrentDevice: Boolean = false): String {
    // The stored name is trimmed before both checks, so a name of spaces alone counts as blank.
    val safeDeviceName = dto.deviceName.trim()
    // The "unknown" check is a substring match, so a stored name such as "Unknown Pixel" is
    // rejected as a whole and falls through to the guesses below.
    if (safeDeviceName.isNotBlank() && !safeDeviceName.contains("unknown", ignoreCase = true)) return safeDeviceName

    val normalizedPlatform = dto.platform.trim()
    val normalizedApp = dto.appName.trim()
    val normalizedUserAgent = dto.userAgent.lowercase()
    // The user agent is lowercased but not trimmed, and the parts are joined with single spaces,
    // so each keyword may match across all three fields.
    val joined = "${normalizedPlatform.lowercase()} ${normalizedApp.lowercase()} $normalizedUserAgent"

    return when {
        // This branch comes first, so the current device always gets this phone's Build name once
        // the stored name is rejected, whatever its platform or agent text says.
        isCurrentDevice -> currentAndroidDeviceName()
        "android" in joined -> "Android device"
        "iphone" in joined || "ios" in joined -> "iPhone"
        "windows" in joined -> "Windows PC"
        "mac os" in joined || "macintosh" in joined || "macos" in joined -> "Mac"
        "linux" in joined -> "Linux device"
        // The platform is returned trimmed but in its original case. For example, platform "
        // FreeBSD " with no keyword match gives "FreeBSD".
        normalizedPlatform.isNotBlank() && !normalizedPlatform.equals("unknown", ignoreCase = true) -> normalizedPlatform
        // Unlike the stored name, platform and app are rejected here only when they equal
        // "unknown" exactly, in any case, not when they merely contain it.
        normalizedApp.isNotBlank() && !normalizedApp.equals("unknown", ignoreCase = true) -> normalizedApp
        else -> "Unknown device"
    }
}

/**
 * Builds a label from the phone's own Build fields, so it describes the device running the app
 * rather than the session in `dto`.
 */
private fun currentAndroidDeviceName(): String {
    // orEmpty covers a null from the platform field before it is trimmed.
    val manufacturer = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    return when {
        model.isBlank() && manufacturer.isBlank() -> "Android device"
        // Only this branch capitalizes the first letter. For example, manufacturer "xiaomi" with a
        // blank model gives "Xiaomi".
        model.isBlank() -> manufacturer.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }
        manufacturer.isBlank() -> model
        // This avoids a doubled brand. For example, manufacturer "samsung" with model "Samsung
        // Galaxy" gives "Samsung Galaxy", while "Google" with "Pixel 7" gives "Google Pixel 7".
        model.startsWith(manufacturer, ignoreCase = true) -> model
        else -> "$manufacturer $model"
    }
}
