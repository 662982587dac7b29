/*
 * Renders a Compose form where the user types a new email address twice, validates it and passes
 * it to onSubmit, while honouring a resend cooldown. Each keystroke in either field goes through
 * sanitizeEmailInput, so isValidEmail and the equality check only ever see lowercase text with no
 * whitespace. The caller supplies resendAfter and error. The local timeLeft copies resendAfter and
 * ticks down through two LaunchedEffects. The submit button stays disabled while timeLeft is
 * positive or the input is incomplete or invalid.
 */
package com.peldenex.app.features.account

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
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
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant
import kotlinx.coroutines.delay

@Composable
fun EmailNewScreen(
    resendAfter: Int = 0,
    error: String?,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit
) {
    // The two inputs and the dialog flag use rememberSaveable, so they survive configuration
    // changes such as rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var confirmEmail by rememberSaveable { mutableStateOf("") }
    var showCancelDialog by rememberSaveable { mutableStateOf(false) }
    // Plain remember here, so after recreation the countdown restarts from resendAfter instead of
    // the last shown second.
    var timeLeft by remember { mutableIntStateOf(resendAfter) }

    // Keyed on both inputs, so the derived state is rebuilt on every change. Blank fields give
    // null, so no message appears until both are filled. Format is checked before equality: "a@b"
    // typed twice shows the format message, not the mismatch one.
    val validationError by remember(email, confirmEmail) {
        derivedStateOf {
            when {
                email.isBlank() || confirmEmail.isBlank() -> null
                !isValidEmail(email) -> "Введите корректную почту"
                email != confirmEmail -> "Почты не совпадают"
                else -> null
            }
        }
    }
    // The blank checks are needed because validationError is also null when either field is empty.
    val canSubmit = validationError == null && email.isNotBlank() && confirmEmail.isNotBlank()
    val onCooldown = timeLeft > 0

    // Resyncs the countdown whenever the caller passes a different resendAfter. Passing the same
    // value again does not relaunch this effect.
    LaunchedEffect(resendAfter) { timeLeft = resendAfter }
    // Counts the resend cooldown down one second at a time.
    LaunchedEffect(timeLeft) {
        // Each decrement changes the key of this effect, which cancels it and starts a new one. A
        // value of 3 therefore shows 3, 2, 1, stops at 0 and enables the button again.
        if (timeLeft > 0) {
            delay(1000)
            timeLeft -= 1
        }
    }

    // Dismissing only hides the dialog. Confirming calls onBack directly and leaves the typed
    // fields as they are.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = { Text("Отменить смену почты?") },
            text = { Text("Введенные данные будут потеряны.") },
            confirmButton = {
                TextButton(onClick = onBack) { Text("Да") }
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }) { Text("Нет") }
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The close action in the top bar opens the confirmation dialog instead of leaving the
        // screen immediately.
        PeldeNexTopBar(
            title = "Новая почта",
            subtitle = "Укажите новый адрес",
            actions = {
                Surface(
                    onClick = { showCancelDialog = true },
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = "Закрыть",
                            modifier = Modifier.size(18.dp),
                            tint = PeldeNexMuted
                        )
                    }
                }
            }
        )

        PeldeNexSectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PeldeNexTextField(
                    value = email,
                    onValueChange = { email = sanitizeEmailInput(it) },
                    label = "Введите почту",
                    modifier = Modifier.fillMaxWidth()
                )
                PeldeNexTextField(
                    value = confirmEmail,
                    onValueChange = { confirmEmail = sanitizeEmailInput(it) },
                    label = "Подтвердите почту",
                    modifier = Modifier.fillMaxWidth()
                )

                // Visible when either the local validation message or the caller's error is
                // non-blank.
                AnimatedVisibility(
                    visible = !validationError.isNullOrBlank() || !error.isNullOrBlank(),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // The local validation message takes precedence over the caller's error when
                    // both exist.
                    PeldeNexError(validationError ?: error)
                }

                // When enabled, email equals confirmEmail, so passing either one gives the same
                // value.
                PeldeNexPrimaryButton(
                    text = "Отправить код",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit && !onCooldown,
                    onClick = { onSubmit(email) }
                )

                // During the cooldown the clear button is replaced by the countdown text. It
                // returns once timeLeft reaches 0.
                if (onCooldown) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "Повторная отправка через ${timeLeft}с",
                        modifier = Modifier.fillMaxWidth(),
                        color = PeldeNexMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    PeldeNexGhostButton(
                        text = "Очистить поля",
                        onClick = {
                            email = ""
                            confirmEmail = ""
                        }
                    )
                }
            }
        }
    }
}

/**
 * Removes whitespace anywhere in the string, not just at the ends, then lowercases.
 */
private fun sanitizeEmailInput(raw: String): String =
    raw.filterNot { it.isWhitespace() }.lowercase()

private fun isValidEmail(value: String): Boolean {
    val regex = Regex("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}$")
    return regex.matches(value)
}
