/*
 * Renders a screen that collects an account email for recovery and hands it to the caller through
 * onSubmit. Each keystroke passes through sanitizeEmail. The submit button is enabled only when
 * isValidEmail passes and a per-second countdown has reached zero. The caller owns the error text
 * and the resend delay, and the screen mirrors them into local state. A confirmation dialog stands
 * between the cancel action and onBack.
 */
package com.peldenex.app.features.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant
import kotlinx.coroutines.delay

@Composable
fun RecoveryUsernameEmailScreen(
    email: String = "",
    resendAfter: Int = 0,
    error: String?,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the typed address across configuration changes. It takes email only
    // on first composition.
    var inputEmail by rememberSaveable { mutableStateOf(email) }
    // Plain remember, so after recreation the countdown restarts from resendAfter instead of
    // resuming where it was.
    var timeLeft by remember { mutableIntStateOf(resendAfter) }
    var showCancelDialog by rememberSaveable { mutableStateOf(false) }

    // Copies a later email value into the field only while the field is blank, so it never
    // overwrites what the user typed.
    LaunchedEffect(email) {
        if (email.isNotBlank() && inputEmail.isBlank()) {
            inputEmail = email
        }
    }

    // Restarts the countdown whenever the caller passes a different resendAfter. Passing the same
    // value again does not relaunch this effect.
    LaunchedEffect(resendAfter) {
        timeLeft = resendAfter
    }

    // Each decrement changes the key and relaunches this effect, so it ticks once per second until
    // zero. For resendAfter 3, the button unlocks after about three seconds. A negative value
    // never ticks, and the button stays disabled because it needs timeLeft to equal 0.
    LaunchedEffect(timeLeft) {
        if (timeLeft > 0) {
            delay(1_000)
            timeLeft -= 1
        }
    }

    if (showCancelDialog) {
        // Tapping outside the dialog or pressing the second button only closes it. The confirm
        // button calls onBack without clearing showCancelDialog.
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = { Text("Отменить восстановление?") },
            text = { Text("Данные, которые вы указали, будут потеряны.") },
            confirmButton = {
                TextButton(onClick = onBack) {
                    Text("Отменить")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }) {
                    Text("Продолжить")
                }
            },
        )
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PeldeNexTopBar(
            title = "Напомнить логин",
            subtitle = "Укажите почту аккаунта",
            actions = {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant,
                    onClick = { showCancelDialog = true },
                ) {}
            },
        )

        PeldeNexSectionCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                PeldeNexTextField(
                    value = inputEmail,
                    onValueChange = { inputEmail = sanitizeEmail(it) },
                    label = "Почта",
                    modifier = Modifier.fillMaxWidth(),
                )

                // Fades the caller's error in and out. A null or blank error hides it.
                AnimatedVisibility(
                    visible = !error.isNullOrBlank(),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    PeldeNexError(error)
                }

                // Sends the already sanitized text. The button is disabled while the address is
                // invalid or the countdown is running.
                PeldeNexPrimaryButton(
                    text = "Отправить код",
                    onClick = { onSubmit(inputEmail) },
                    enabled = isValidEmail(inputEmail) && timeLeft == 0,
                    modifier = Modifier.fillMaxWidth(),
                )

                if (timeLeft > 0) {
                    Text(
                        text = "Повторная отправка через ${timeLeft}с",
                        modifier = Modifier.fillMaxWidth(),
                        color = PeldeNexMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

private fun sanitizeEmail(raw: String): String {
    return raw.filterNot { it.isWhitespace() }
        .lowercase()
        .filter { char ->
            char in 'a'..'z' || char in '0'..'9' || char == '@' || char == '.' || char == '_' || char == '-' || char == '+' || char == '%'
        }
}

private fun isValidEmail(value: String): Boolean {
    val emailRegex = Regex("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}$")
    return emailRegex.matches(value)
}
