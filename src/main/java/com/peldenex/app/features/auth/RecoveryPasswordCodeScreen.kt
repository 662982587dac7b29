/*
 * Renders the password-recovery step where the user enters a six-digit code, sees an error passed
 * in by the caller, and can ask for a new code once a countdown ends. Verifying, resending and
 * leaving are all handed to the caller's callbacks. The countdown is a `LaunchedEffect` keyed on
 * its own value: each one-second decrement relaunches the effect until the count reaches zero. The
 * top-bar tile opens a confirmation dialog, and only that dialog's confirm button calls `onBack`.
 */
package com.peldenex.app.features.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant

import kotlinx.coroutines.delay

@Composable
fun RecoveryPasswordCodeScreen(
    maskedEmail: String = "",
    resendAfter: Int,
    error: String?,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit
) {
    // Saveable, so typed digits survive configuration changes. `cooldown` and the dialog flag use
    // plain `remember`, so recreating the screen restarts the countdown from `resendAfter` and
    // closes the dialog.
    var code by rememberSaveable { mutableStateOf("") }
    // The initial value is read only on first composition. The effect below resets the count only
    // when the caller passes a different `resendAfter` value.
    var cooldown by remember { mutableIntStateOf(resendAfter) }
    var showExitConfirm by remember { mutableStateOf(false) }

    // Ticking cooldown timer
    LaunchedEffect(resendAfter) { cooldown = resendAfter }
    // Each decrement changes the key, which cancels this effect and launches it again. With
    // `resendAfter` = 3 the screen shows 3, 2 and 1, one second apart, then reaches 0 and stops. A
    // zero or negative start never ticks and shows the resend button at once.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000L)
            cooldown -= 1
        }
    }

    // Dismissing only hides the dialog. Confirming calls `onBack` and leaves `showExitConfirm`
    // true, so the caller's navigation must remove the screen.
    if (showExitConfirm) {
        AlertDialog(
            onDismissRequest = { showExitConfirm = false },
            title = { Text("Выйти из восстановления?") },
            text = { Text("Вы уверены? Введённые данные будут потеряны.") },
            confirmButton = { TextButton(onClick = onBack) { Text("Выйти") } },
            dismissButton = { TextButton(onClick = { showExitConfirm = false }) { Text("Отмена") } }
        )
    }

    // A non-blank address is masked again by `maskEmail` before it is shown.
    val emailHint = if (maskedEmail.isNotBlank()) {
        "Код отправлен на: ${maskEmail(maskedEmail)}"
    } else {
        "Код отправлен на вашу почту"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The navigation tile has empty content. Its only effect is to open the exit dialog.
        PeldeNexTopBar(
            title = "Восстановление",
            subtitle = emailHint,
            navigationContent = {
                Surface(
                    onClick = { showExitConfirm = true },
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant,
                    modifier = Modifier.size(40.dp)
                ) {}
            }
        )

        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Length is checked before filtering, so any input of up to 6 characters is
                // accepted and then stripped of non-digits ("12a4" becomes "124"). Input longer
                // than 6 is dropped whole, so pasting 7 or more characters changes nothing.
                PeldeNexTextField(
                    value = code,
                    onValueChange = { if (it.length <= 6) code = it.filter { ch -> ch.isDigit() } },
                    label = "Код из 6 цифр",
                    modifier = Modifier.fillMaxWidth()
                )
                AnimatedVisibility(visible = !error.isNullOrBlank(), enter = fadeIn(), exit = fadeOut()) {
                    PeldeNexError(error)
                }
                // Enabled only when there are exactly six digits. `onVerify` receives the filtered
                // code.
                PeldeNexPrimaryButton(
                    text = "Подтвердить",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = code.length == 6,
                    onClick = { onVerify(code) }
                )

                // While the count is running, the resend button is hidden. Pressing it does not
                // reset `cooldown` here.
                if (cooldown > 0) {
                    Text(
                        text = "Отправить код повторно через ${cooldown}с",
                        style = MaterialTheme.typography.bodySmall,
                        color = PeldeNexMuted,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                } else {
                    PeldeNexGhostButton("Отправить код ещё раз", onClick = onResend)
                }
            }
        }
    }
}

private fun maskEmail(email: String): String {
    val parts = email.split("@")
    if (parts.size != 2) return email
    val local = parts[0]
    val domain = parts[1]
    return if (local.length <= 2) "$local***@$domain"
    else "${local.take(2)}***${local.takeLast(1)}@$domain"
}
