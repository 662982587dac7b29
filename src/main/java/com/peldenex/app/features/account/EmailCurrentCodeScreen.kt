/*
 * Shows the step of an email change where the user enters a six-digit code sent to the current
 * address, and counts down until the code can be sent again. The typed code stays in local state
 * and goes to onVerify only when it is six digits long. The countdown starts from resendAfter and
 * loses one per second through a self-restarting effect. Tapping resend calls onResend and
 * restarts the countdown. The back icon opens a confirmation dialog and does not call onBack
 * directly.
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
fun EmailCurrentCodeScreen(
    maskedEmail: String = "",
    resendAfter: Int,
    error: String?,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the typed code across configuration changes. timeLeft and
    // showCancelDialog use plain remember, so after recreation they go back to resendAfter and
    // false.
    var code by rememberSaveable {
        mutableStateOf("")
    }
    // The initial value is read only on first composition. Later changes to resendAfter reach it
    // through the effect below.
    var timeLeft by remember { mutableIntStateOf(resendAfter) }
    var showCancelDialog by remember { mutableStateOf(false) }

    // Если адрес известен — показываем его в замаскированном виде, иначе общий текст
    val subtitle = if (maskedEmail.isNotBlank()) {
        "Мы отправили код на: ${maskEmail(maskedEmail)}"
    } else {
        "Мы отправили код на текущую почту"
    }

    // Если resendAfter поменялся извне — применяем
    LaunchedEffect(resendAfter) {
        // Keyed on resendAfter, so this runs on first composition and again whenever the caller
        // passes a different value, which restarts the countdown.
        timeLeft = resendAfter
    }

    // Таймер
    LaunchedEffect(timeLeft) {
        // Each decrement changes the effect key, so the effect is cancelled and relaunched, giving
        // one tick per second. For example, 3 becomes 2, then 1, then 0 over about three seconds,
        // and then stops. A value of zero or less never ticks, so the resend button appears at
        // once.
        if (timeLeft > 0) {
            delay(1000)
            timeLeft--
        }
    }

    if (showCancelDialog) {
        // Dismissing the dialog or choosing "Продолжить" only hides it. Confirming calls onBack
        // without resetting the flag.
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            confirmButton = {
                TextButton(onClick = onBack) {
                    Text("Отменить смену почты")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }) {
                    Text("Продолжить")
                }
            },
            title = { Text("Выйти из настройки?") },
            text = { Text("Вернёмся назад и не будем ничего менять.") },
        )
    }

    Column(
        modifier =
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The back action lives in the top bar's actions slot and only opens the dialog. The icon
        // has no content description.
        PeldeNexTopBar(
            "Смена почты",
            subtitle,
            actions = {
                Surface(
                    onClick = { showCancelDialog = true },
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                }
            },
        )

        PeldeNexSectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The length check runs on the raw input before filtering, so a seven-character
                // paste such as "123-456" is dropped entirely. Shorter input loses its non-digits,
                // so "12a3" becomes "123".
                PeldeNexTextField(
                    value = code,
                    onValueChange = { new ->
                        if (new.length <= 6) code = new.filter { it.isDigit() }
                    },
                    label = "Код из 6 цифр",
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown only for a non-null, non-blank error, with a fade in and out.
                AnimatedVisibility(
                    visible = !error.isNullOrBlank(),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) { PeldeNexError(error) }
                // Enabled only at exactly six digits, so onVerify always receives a full
                // digits-only code.
                PeldeNexPrimaryButton(
                    "Подтвердить",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = code.length == 6,
                ) {
                    onVerify(code)
                }
                Spacer(Modifier.height(6.dp))
                // While the countdown is running, the seconds left are shown as text. At zero, the
                // resend button replaces the text.
                if (timeLeft > 0) {
                    Text(
                        text = "Отправить код повторно через ${timeLeft}с",
                        color = PeldeNexMuted,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Resetting timeLeft here is needed because the resendAfter-keyed effect does
                    // not rerun when the value is unchanged. The new value retriggers the ticking
                    // effect.
                    PeldeNexGhostButton(
                        "Отправить код ещё раз",
                        onClick = {
                            onResend()
                            // перезапускаем таймер локально; без заданного интервала — 60 секунд
                            timeLeft = if (resendAfter > 0) resendAfter else 60
                        },
                    )
                }
            }
        }
    }
}

// helper: маскируем почту (ab***c@domain)
private fun maskEmail(email: String): String {
    val parts = email.split("@")
    if (parts.size != 2) return email
    val name = parts[0]
    val domain = parts[1]
    return if (name.length <= 2) "$name***@$domain" else "${name.take(2)}***${name.takeLast(1)}@$domain"
}
