/*
 * Renders the one-time-code step of sign-in: a digits-only field capped at six characters, an
 * error line, a verify button and a resend control gated by a seconds countdown. The caller owns
 * the outcome. It receives the typed code through onVerify, supplies the error text, and restarts
 * the countdown by passing a new resendAfter value after onResend. Local state holds only the
 * typed code, the remaining seconds and whether the cancel dialog is open. The close icon opens a
 * confirmation dialog whose confirm button calls onBack, and the email is shown masked by
 * maskEmail.
 */
package com.peldenex.app.features.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant
import kotlinx.coroutines.delay

@Composable
fun LoginVerifyScreen(
    email: String = "",
    resendAfter: Int,
    error: String?,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit
) {
    // The typed code survives configuration changes through rememberSaveable, unlike the timer and
    // the dialog flag below.
    var code by rememberSaveable { mutableStateOf("") }
    // This uses plain remember, so after recreation the countdown restarts from resendAfter rather
    // than continuing from the seconds already spent.
    var timeLeft by remember { mutableIntStateOf(resendAfter) }
    var showCancelDialog by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    
    // Recomputed only when email changes; a blank email yields an empty string, which hides the
    // hint text further down.
    val maskedEmail = remember(email) {
        if (email.isBlank()) "" else maskEmail(email)
    }

    // Resets the countdown whenever the caller passes a different resendAfter; passing an equal
    // value does not relaunch this effect, so the timer is not restarted.
    LaunchedEffect(resendAfter) { timeLeft = resendAfter }
    // Counts down one second per relaunch until the resend becomes available
    LaunchedEffect(timeLeft) {
        // With resendAfter = 30 the label reads 30с, then 29с and so on; at 0 the effect does
        // nothing, so no further relaunch happens and the resend button appears.
        if (timeLeft > 0) {
            delay(1000)
            timeLeft--
        }
    }

    // Dismissing the dialog or tapping Остаться only clears the flag; Выйти calls onBack without
    // resetting showCancelDialog.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            confirmButton = {
                TextButton(onClick = onBack) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }) { Text("Остаться") }
            },
            title = { Text("Отмена входа?") },
            text = { Text("Вы уверены, что хотите отменить процесс входа и вернуться на главный экран?") }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        PeldeNexTopBar(
            title = "Проверка входа",
            subtitle = "Безопасность вашего аккаунта",
            actions = {
                Surface(
                    onClick = { showCancelDialog = true },
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant
                ) {
                    Icon(Icons.Default.Close, "Отмена", Modifier.padding(10.dp))
                }
            }
        )

        Spacer(Modifier.height(12.dp))

        Text(
            "Подтвердите вход",
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            color = PeldeNexOnSurface
        )

        if (maskedEmail.isNotBlank()) {
            Text(
                text = "Мы отправили 6-значный код на почту $maskedEmail",
                style = MaterialTheme.typography.bodyMedium,
                color = PeldeNexMuted
            )
        }

        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PeldeNexTextField(
                    value = code,
                    onValueChange = { if (it.length <= 6) code = it.filter { char -> char.isDigit() } },
                    label = "Код подтверждения",
                    modifier = Modifier.fillMaxWidth()
                )

                AnimatedVisibility(
                    visible = !error.isNullOrBlank(),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    PeldeNexError(error)
                }

                // The button is enabled only at exactly six characters, and the filter above
                // admits digits only, so onVerify always receives six digits.
                PeldeNexPrimaryButton(
                    text = "Войти в аккаунт",
                    onClick = { onVerify(code) },
                    enabled = code.length == 6,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                )

                Spacer(Modifier.height(8.dp))

                // Tapping resend does not touch timeLeft here, so the button stays visible until
                // the caller changes resendAfter.
                if (timeLeft > 0) {
                    Text(
                        "Отправить код повторно через ${timeLeft}с",
                        style = MaterialTheme.typography.bodySmall,
                        color = PeldeNexMuted,
                        textAlign = TextAlign.Center
                    )
                } else {
                    PeldeNexGhostButton(
                        text = "Отправить код ещё раз",
                        onClick = onResend
                    )
                }
            }
        }
    }
}

// Keeps the first two and the last character of the local part, e.g. "ab***z@domain"
private fun maskEmail(email: String): String {
    val parts = email.split("@")
    // Input without exactly one "@" is returned unmasked, for example "a@b@c" or a string with no
    // "@".
    if (parts.size != 2) return email
    val name = parts[0]
    val domain = parts[1]
    return if (name.length <= 2) {
        "$name***@$domain"
    } else {
        val first = name.substring(0, 2)
        val last = name.substring(name.length - 1)
        "$first***$last@$domain"
    }
}
