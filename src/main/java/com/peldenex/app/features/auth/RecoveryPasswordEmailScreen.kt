/*
 * Shows the password recovery step where the user enters an email and asks for a confirmation code
 * to be sent. The typed address is cleaned on every keystroke and checked against a pattern, and
 * the send button works only when the address matches and the resend countdown has reached zero.
 * The parent supplies the starting email, the countdown length and any error text, and receives
 * the address through onSubmit. Leaving the screen goes through a confirmation dialog before
 * onBack is called.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant
import kotlinx.coroutines.delay

@Composable
fun RecoveryPasswordEmailScreen(
    email: String = "",
    resendAfter: Int = 0,
    error: String?,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit
) {
    // rememberSaveable keeps the typed address across configuration changes, so the email
    // parameter seeds the field only on first composition.
    var inputEmail by rememberSaveable { mutableStateOf(email) }
    // Plain remember loses the count when the screen is recreated, so the countdown then starts
    // again from resendAfter.
    var timeLeft by remember { mutableIntStateOf(resendAfter) }
    var showCancelDialog by rememberSaveable { mutableStateOf(false) }

    // Синхронизация с переданным email при смене
    LaunchedEffect(email) {
        // The field is filled only while it is empty, so an email value that arrives later never
        // overwrites text the user has already typed.
        if (email.isNotBlank() && inputEmail.isBlank()) {
            inputEmail = email
        }
    }

    // Перезапуск таймера при новом значении resendAfter
    LaunchedEffect(resendAfter) {
        // The effect reruns only when the key changes, so receiving the same resendAfter twice
        // (for example 60 and then 60 again) does not restart the countdown.
        timeLeft = resendAfter
    }

    // Таймер повторной отправки
    LaunchedEffect(timeLeft) {
        // Each decrement changes the key and relaunches this effect, which forms a chain of
        // one-second steps: 3 becomes 2, then 1, then 0, and the chain stops at 0. A reset from
        // resendAfter partway through cancels the pending delay and starts a new chain.
        if (timeLeft > 0) {
            delay(1_000)
            timeLeft--
        }
    }

    // Диалог отмены
    if (showCancelDialog) {
        // Tapping outside the dialog or pressing Continue only hides it, and onBack runs only from
        // the Close button.
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = { Text("Вы уверены, что хотите закрыть?", style = MaterialTheme.typography.titleMedium) },
            text = {
                Text(
                    "Все изменения или прогресс будут потеряны.",
                    style = MaterialTheme.typography.bodySmall
                )
            },
            confirmButton = {
                TextButton(onClick = onBack) { Text("Закрыть") }
            },
            dismissButton = {
                TextButton(onClick = { showCancelDialog = false }) { Text("Продолжить") }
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
        // Верхняя панель с кнопкой назад и заголовком
        PeldeNexTopBar(
            title = "Восстановление",
            subtitle = "Смена пароля",
            actions = {
                // Кнопка "Назад" через Surface
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant,
                    onClick = { showCancelDialog = true }
                ) {
                }
            }
        )
        // With the column's 12dp spacing on both sides, this spacer makes a 36dp gap under the top
        // bar.
        Spacer(Modifier.height(12.dp))

        Text(
            "Введите вашу почту",
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            color = PeldeNexOnSurface
        )
        Text(
            "Мы отправим временный код для подтверждения личности.",
            style = MaterialTheme.typography.bodyMedium,
            color = PeldeNexMuted
        )
        // Together with the column spacing, this leaves a 32dp gap above the card.
        Spacer(Modifier.height(8.dp))

        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                PeldeNexTextField(
                    value = inputEmail,
                    onValueChange = { inputEmail = sanitizeEmail(it) },
                    label = "Электронная почта",
                    modifier = Modifier.fillMaxWidth()
                )
                // A null or blank error hides the message, and a change in the error fades it in
                // or out.
                AnimatedVisibility(visible = !error.isNullOrBlank(), enter = fadeIn(), exit = fadeOut()) {
                    PeldeNexError(error)
                }
                PeldeNexPrimaryButton(
                    text = "Отправить код",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = isValidEmail(inputEmail) && timeLeft == 0,
                    onClick = { onSubmit(inputEmail) }
                )
                // The hint shows only while the countdown runs and disappears when it reaches 0.
                if (timeLeft > 0) {
                    Text(
                        "Повторная отправка через ${timeLeft}с",
                        style = MaterialTheme.typography.bodySmall,
                        color = PeldeNexMuted,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

private fun sanitizeEmail(inputEmail: String): String {
    val normalized = inputEmail.filterNot { it.isWhitespace() }.lowercase()
    return normalized.filter { char ->
        char in 'a'..'z' ||
                char in '0'..'9' ||
                char == '@' ||
                char == '.' ||
                char == '_' ||
                char == '-' ||
                char == '+' ||
                char == '%'
    }
}

private fun isValidEmail(value: String): Boolean {
    val regex = Regex("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}$")
    return regex.matches(value)
}
