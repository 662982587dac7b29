/*
 * Renders the account security screen: two rows that start the password and email change flows,
 * and one row that opens a dialog for choosing an inactivity period before account deletion. The
 * caller passes retry waits in seconds. SecurityScreen copies each wait into local state and
 * counts it down once per second. While a wait runs, its row is disabled and shows the remaining
 * time as mm:ss through formatRetry. SecurityItem draws each row, and DeleteAccountDialog holds a
 * draft choice that reaches the screen's state only when confirmed.
 */
package com.peldenex.app.features.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.ui.theme.PeldeNexOutline
import com.peldenex.app.ui.theme.PeldeNexSurface
import kotlinx.coroutines.delay

@Composable
fun SecurityScreen(
    email: String,
    passwordRetryAfter: Int = 0,
    emailRetryAfter: Int = 0,
    onPasswordChange: () -> Unit,
    onEmailChange: () -> Unit,
    onBack: () -> Unit
) {
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    // The chosen period lives only in this remembered state. It is shown in the deletion row's
    // subtitle and is not passed to any callback here.
    var selectedDeletionPeriod by remember { mutableStateOf("24 месяца") }

    val scrollState = rememberScrollState()

    // Keying remember on the parameter means a new value from the caller restarts this row's
    // countdown from that value instead of keeping the old remainder.
    var passwordRetryLeft by remember(passwordRetryAfter) { mutableIntStateOf(passwordRetryAfter) }
    var emailRetryLeft by remember(emailRetryAfter) { mutableIntStateOf(emailRetryAfter) }

    // Also resets the local counter whenever the caller supplies a different wait, so the
    // countdown effect below restarts from the new number.
    LaunchedEffect(passwordRetryAfter) { passwordRetryLeft = passwordRetryAfter }
    LaunchedEffect(emailRetryAfter) { emailRetryLeft = emailRetryAfter }

    // Each change of the remaining time restarts the effect, giving a one-second countdown
    LaunchedEffect(passwordRetryLeft) {
        // Once the counter reaches 0, the key stops changing and the countdown ends. Leaving the
        // screen cancels the pending delay together with the effect.
        if (passwordRetryLeft > 0) {
            delay(1000)
            passwordRetryLeft--
        }
    }
    LaunchedEffect(emailRetryLeft) {
        if (emailRetryLeft > 0) {
            delay(1000)
            emailRetryLeft--
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PeldeNexTopBar(title = "Безопасность", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        Spacer(Modifier.height(12.dp))
        
        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            // While time remains, the subtitle shows it (e.g. 90 gives "01:30") and clicks are
            // ignored. The row becomes clickable only when the counter is exactly 0, and the
            // subtitle then shows the email.
            SecurityItem(
                "Смена пароля",
                if (passwordRetryLeft > 0) "Повтор через ${formatRetry(passwordRetryLeft)}" else email,
                enabled = passwordRetryLeft == 0,
                onClick = onPasswordChange
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), thickness = 0.5.dp, color = PeldeNexOutline)
            // Works like the password row but uses its own counter, so one flow can be locked
            // while the other is available. Both rows show the same email when idle.
            SecurityItem(
                "Смена почты",
                if (emailRetryLeft > 0) "Повтор через ${formatRetry(emailRetryLeft)}" else email,
                enabled = emailRetryLeft == 0,
                onClick = onEmailChange
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), thickness = 0.5.dp, color = PeldeNexOutline)
            // Has no retry lock, so it is always clickable. Tapping only opens the dialog; the
            // period text updates after the dialog is confirmed.
            SecurityItem(
                "Удалить мой аккаунт",
                "Если я не захожу: $selectedDeletionPeriod",
                onClick = { showDeleteAccountDialog = true }
            )
        }
    }


    // Confirming stores the chosen period and closes the dialog. Dismissing closes it and leaves
    // the previous period unchanged.
    if (showDeleteAccountDialog) {
        DeleteAccountDialog(
            currentPeriod = selectedDeletionPeriod,
            onDismiss = { showDeleteAccountDialog = false },
            onConfirm = { period ->
                selectedDeletionPeriod = period
                showDeleteAccountDialog = false
            }
        )
    }
}

/**
 * Draws one tappable settings row with a title, a subtitle and a chevron. When enabled is false,
 * the click handler is switched off and the title and chevron are dimmed, while the subtitle keeps
 * the same muted colour.
 */
@Composable
private fun SecurityItem(
    title: String,
    subtitle: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The weight lets the text column take all leftover width, which pushes the chevron to the
        // row's end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) PeldeNexOnSurface else PeldeNexMuted,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            Text(
                subtitle,
                color = PeldeNexMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The icon is decorative, so it has no content description. It is drawn at half alpha when
        // the row is disabled.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (enabled) PeldeNexMuted else PeldeNexMuted.copy(alpha = 0.5f)
        )
    }
}

/**
 * Shows a radio list of inactivity periods, starting from currentPeriod. It reports the selection
 * through onConfirm only when the confirm button is pressed, while cancelling or dismissing
 * outside calls onDismiss without a value. The list is fixed, so a currentPeriod outside it leaves
 * no radio selected until the user picks one.
 */
@Composable
fun DeleteAccountDialog(
    currentPeriod: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    val periods = listOf("10 секунд", "1 месяц", "3 месяца", "6 месяцев", "12 месяцев", "18 месяцев", "24 месяца")
    // The dialog leaves composition when hidden, so each opening starts again from currentPeriod.
    // Choices made before cancelling are discarded.
    var selectedPeriod by remember { mutableStateOf(currentPeriod) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(selectedPeriod) }) {
                Text("Готово")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена")
            }
        },
        title = { Text("Если я не захожу") },
        text = {
            Column {
                Text(
                    "Если вы не будете заходить в PeldeNex хотя бы раз в течение этого срока, ваш аккаунт будет удален вместе со всеми данными.",
                    color = PeldeNexMuted,
                    fontSize = 14.sp
                )
                Spacer(Modifier.height(16.dp))
                // selectableGroup, together with Role.RadioButton on each row, lets accessibility
                // services announce the options as a single radio group.
                Column(Modifier.selectableGroup()) {
                    periods.forEach { period ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .selectable(
                                    selected = (period == selectedPeriod),
                                    onClick = { selectedPeriod = period },
                                    role = Role.RadioButton
                                )
                                .padding(horizontal = 0.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null so the whole row handles the tap through selectable.
                            // This avoids a second, smaller touch target on the button itself.
                            RadioButton(
                                selected = (period == selectedPeriod),
                                onClick = null,
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = PeldeNexAccent,
                                    unselectedColor = PeldeNexMuted
                                )
                            )
                            Text(
                                text = period,
                                modifier = Modifier.padding(start = 16.dp),
                                color = PeldeNexOnSurface
                            )
                        }
                    }
                }
            }
        },
        containerColor = PeldeNexSurface
    )
}

/**
 * Splits seconds into whole minutes and leftover seconds, each padded to two digits. For example,
 * 125 gives 2 and 5, shown as "02:05". Minutes are not capped at 59, so 3725 gives "62:05".
 */
private fun formatRetry(totalSeconds: Int): String {
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "%02d:%02d".format(m, s)
}
