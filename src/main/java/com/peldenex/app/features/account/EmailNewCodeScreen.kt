/*
 * Shows a screen for confirming a new email address with a six-digit code, with a resend countdown
 * and a confirmation dialog for cancelling. The typed code and the dialog flag use
 * rememberSaveable, so they survive recreation. The countdown uses plain remember, so it restarts
 * from resendAfter. Checking, resending, editing the address and leaving are all passed to the
 * caller's callbacks. The screen only shows the error text the caller supplies.
 */
package com.peldenex.app.features.account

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
fun EmailNewCodeScreen(
    newEmail: String,
    resendAfter: Int,
    error: String?,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onEditEmail: () -> Unit,
    onBack: () -> Unit
) {
    var code by rememberSaveable { mutableStateOf("") }
    var timeLeft by remember { mutableIntStateOf(resendAfter) }
    var showCancelDialog by rememberSaveable { mutableStateOf(false) }

    // Runs on first composition and again only when the caller passes a different resendAfter; a
    // repeat of the same value does not restart the countdown here, which is why the resend click
    // sets timeLeft itself.
    LaunchedEffect(resendAfter) { timeLeft = resendAfter }

    // Keying on timeLeft relaunches the effect after every decrement, making a one-second tick
    // loop: 3 becomes 2, 1, then 0, where the guard stops it. Leaving composition cancels the
    // pending delay.
    LaunchedEffect(timeLeft) {
        if (timeLeft > 0) {
            delay(1000)
            timeLeft -= 1
        }
    }

    // Confirming calls onBack without clearing the flag, so closing the screen is left to the
    // caller; an outside tap or "Остаться" hides the dialog.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = { Text("Отменить смену почты?") },
            text = { Text("Вы вернетесь на экран аккаунта. Код можно будет запросить позже.") },
            confirmButton = {
                TextButton(onClick = onBack) { Text("Отменить") }
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }) { Text("Остаться") }
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PeldeNexTopBar(
            title = "Подтвердите почту",
            subtitle = "Мы отправили код на: ${maskEmail(newEmail)}",
            actions = {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant,
                    onClick = { showCancelDialog = true }
                ) {}
            }
        )

        PeldeNexSectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PeldeNexTextField(
                    value = code,
                    onValueChange = { if (it.length <= 6) code = it.filter { ch -> ch.isDigit() } },
                    label = "Код из 6 цифр",
                    modifier = Modifier.fillMaxWidth()
                )

                // Fades the error in only when the caller's error is non-null and not blank.
                AnimatedVisibility(visible = !error.isNullOrBlank(), enter = fadeIn(), exit = fadeOut()) {
                    PeldeNexError(error)
                }

                PeldeNexPrimaryButton(
                    text = "Подтвердить",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = code.length == 6,
                    onClick = { onVerify(code) }
                )

                PeldeNexGhostButton(text = "Изменить почту", onClick = onEditEmail)

                Spacer(modifier = Modifier.height(6.dp))
                // The text gives way to the resend button once the countdown reaches zero.
                if (timeLeft > 0) {
                    Text(
                        text = "Отправить код повторно через ${timeLeft}с",
                        color = PeldeNexMuted,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    PeldeNexGhostButton(
                        text = "Отправить код ещё раз",
                        onClick = {
                            onResend()
                            timeLeft = if (resendAfter > 0) resendAfter else 60
                        }
                    )
                }
            }
        }
    }
}

// Keeps the first two and the last character of the local part; anything not of the form name@domain is returned unchanged.
private fun maskEmail(email: String): String {
    val parts = email.split("@")
    // Addresses with no '@' or with more than one, such as "a@b@c", fall outside the two-part form
    // and are shown as they are.
    if (parts.size != 2) return email
    val namePart = parts[0]
    val domainPart = parts[1]
    if (namePart.length <= 2) return "$namePart***@$domainPart"
    return namePart.take(2) + "***" + namePart.takeLast(1) + "@" + domainPart
}
