/*
 * Shows the password-change step where the user types a six-digit code sent by email, confirms it,
 * or asks for a new code once a countdown ends. The composable keeps the typed code, a resend
 * countdown seeded from resendAfter and a cancel-dialog flag as local state. Checking the code,
 * resending it and leaving the screen are all passed to the caller's callbacks. The error text
 * also comes from the caller. maskEmail shortens the address shown in the subtitle.
 */
package com.peldenex.app.features.account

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
import androidx.compose.foundation.layout.Spacer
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
fun PasswordCodeScreen(
    maskedEmail: String = "",
    resendAfter: Int,
    error: String?,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit
) {
    // Only the code is saveable, so it survives recreation. The countdown and the dialog flag use
    // plain remember and return to their starting values on recreation.
    var code by rememberSaveable { mutableStateOf("") }
    var timeLeft by remember { mutableIntStateOf(resendAfter) }
    var showCancelDialog by remember { mutableStateOf(false) }

    val subtitle = if (maskedEmail.isNotBlank()) {
        "Мы отправили код на: ${maskEmail(maskedEmail)}"
    } else {
        "Мы отправили код на вашу почту"
    }

    // Reseeds the countdown whenever the caller passes a different resendAfter. For example, a
    // change from 30 to 60 makes the timer jump to 60 and keep ticking.
    LaunchedEffect(resendAfter) { timeLeft = resendAfter }
    // Countdown: each change of timeLeft restarts the effect, ticking once per second
    LaunchedEffect(timeLeft) {
        // At zero the effect does nothing more, so the countdown stops and the resend button takes
        // the place of the timer text.
        if (timeLeft > 0) {
            delay(1000)
            timeLeft -= 1
        }
    }

    // The top bar's back surface opens this dialog instead of leaving at once. Confirming calls
    // onBack, while dismissing only closes the dialog.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            confirmButton = { TextButton(onClick = onBack) { } },
            dismissButton = { TextButton(onClick = { showCancelDialog = false }) { } },
            title = { },
            text = { }
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PeldeNexTopBar(
            title = "Смена пароля",
            subtitle = subtitle,
            navigationContent = {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant,
                    onClick = { showCancelDialog = true }
                ) { }
            }
        )
        PeldeNexSectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PeldeNexTextField(
                    value = code,
                    onValueChange = { input -> if (input.length <= 6) code = input.filter { it.isDigit() } },
                    label = "Код из 6 цифр",
                    modifier = Modifier.fillMaxWidth()
                )
                // The caller's error fades in only while it is non-null and non-blank, and fades
                // out when it is cleared.
                AnimatedVisibility(visible = !error.isNullOrBlank(), enter = fadeIn(), exit = fadeOut()) {
                    PeldeNexError(error)
                }
                // Enabled only at exactly six digits, which the filter above guarantees are all
                // numeric.
                PeldeNexPrimaryButton("Подтвердить", Modifier.fillMaxWidth(), enabled = code.length == 6) {
                    onVerify(code)
                }
                Spacer(Modifier.height(6.dp))
                if (timeLeft > 0) {
                    Text(
                        text = "Отправить код повторно через ${timeLeft}с",
                        modifier = Modifier.fillMaxWidth(),
                        color = PeldeNexMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    PeldeNexGhostButton("Отправить код ещё раз") {
                        onResend()
                        // Restarts the countdown after a resend, using 60 seconds when resendAfter
                        // is zero or negative. The new timeLeft value relaunches the ticking
                        // effect.
                        timeLeft = if (resendAfter > 0) resendAfter else 60
                    }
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
    return when {
        name.length <= 2 -> "${name}***@$domain"
        else -> "${name.take(2)}***${name.takeLast(1)}@$domain"
    }
}
