/*
 * Collects the six-digit code for username recovery. It also runs a resend countdown and asks for
 * confirmation before leaving. The typed code and the dialog flag survive recreation, while the
 * countdown does not. The countdown starts from resendAfter and restarts whenever the caller
 * passes a new value. Verifying, resending and leaving are all passed to the caller through
 * onVerify, onResend and onBack.
 */
package com.peldenex.app.features.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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

/** Ввод кода из письма для восстановления логина. */
@Composable
fun RecoveryUsernameCodeScreen(
    maskedEmail: String = "",
    resendAfter: Int,
    error: String?,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    var code by rememberSaveable { mutableStateOf("") }
    // Plain remember, so after recreation the countdown starts again from resendAfter rather than
    // from where it stopped.
    var timeLeft by remember { mutableIntStateOf(resendAfter) }
    var showCancelDialog by rememberSaveable { mutableStateOf(false) }

    // Only a changed resendAfter restarts the countdown, because the caller passing the same
    // number again does not relaunch this effect.
    LaunchedEffect(resendAfter) { timeLeft = resendAfter }
    // Обратный отсчёт до повторной отправки, по секунде за шаг
    LaunchedEffect(timeLeft) {
        // Each decrement changes the key, which cancels this effect and launches a new one, so the
        // loop runs one tick per second. For example, 3 becomes 2, 1 and then 0 over about three
        // seconds, and at 0 nothing more is scheduled.
        if (timeLeft > 0) {
            delay(1000)
            timeLeft -= 1
        }
    }

    // Confirming calls onBack without closing the dialog, while the dismiss button or a tap
    // outside only hides it.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            confirmButton = { TextButton(onClick = onBack) { Text("Выйти") } },
            dismissButton = { TextButton(onClick = { showCancelDialog = false }) { Text("Остаться") } },
            title = { Text("Прервать восстановление?") },
            text = { Text("Введённый код не сохранится.") },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The subtitle appears only for a non-blank address, and the address is masked before
        // display.
        PeldeNexTopBar(
            title = "Напомнить логин",
            subtitle = if (maskedEmail.isNotBlank()) "Код отправлен на: ${maskEmail(maskedEmail)}" else null,
            actions = {
                Surface(
                    onClick = { showCancelDialog = true },
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            },
        )
        PeldeNexSectionCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Length is checked before filtering, so any input longer than 6 characters is
                // rejected as a whole. For example, pasting "123 456" (7 characters) is ignored,
                // while "12a4" is accepted as "124".
                PeldeNexTextField(
                    code,
                    { if (it.length <= 6) code = it.filter { c -> c.isDigit() } },
                    "Код из 6 цифр",
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown only when error is neither null nor blank, fading in and out as it
                // changes.
                AnimatedVisibility(visible = !error.isNullOrBlank(), enter = fadeIn(), exit = fadeOut()) {
                    PeldeNexError(error)
                }
                // Enabled only at exactly six characters, and since the input filter keeps only
                // digits, that means six digits.
                PeldeNexPrimaryButton(
                    text = "Подтвердить",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = code.length == 6,
                    onClick = { onVerify(code) },
                )
                // This screen never resets timeLeft after onResend, so the countdown reappears
                // only when the caller supplies a new resendAfter.
                if (timeLeft > 0) {
                    Text(
                        "Отправить код повторно через ${timeLeft}с",
                        modifier = Modifier.fillMaxWidth(),
                        color = PeldeNexMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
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
    val name = parts[0]
    val domain = parts[1]
    if (name.length <= 2) return "$name***@$domain"
    return "${name.take(2)}***${name.takeLast(1)}@$domain"
}
