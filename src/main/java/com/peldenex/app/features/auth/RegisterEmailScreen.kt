/*
 * Renders the first of three registration steps, where the user enters an e-mail twice and a
 * country, and passes the result up through onSubmit. Both e-mail fields are cleaned on every
 * keystroke by sanitizeEmailInput, and isValidEmail only ever sees that cleaned text. The
 * validation message is derived state computed from the two e-mail values, and it also decides
 * whether the continue button is enabled. An error passed in from outside is shown only while the
 * local check has no message.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface

/**
 * E-mail registration step with duplicate confirmation.
 */
@Composable
fun RegisterEmailScreen(
    email: String,
    country: String,
    error: String?,
    onSubmit: (String, String) -> Unit,
    onBack: () -> Unit
) {
    // Both e-mail fields start from the same cleaned parameter, so a prefilled address already
    // counts as confirmed; rememberSaveable keeps the typed values across configuration changes,
    // and later changes to the parameters do not reset them.
    var emailValue by rememberSaveable { mutableStateOf(sanitizeEmailInput(email)) }
    var confirmEmailValue by rememberSaveable { mutableStateOf(sanitizeEmailInput(email)) }
    var countryValue by rememberSaveable { mutableStateOf(country) }
    val emailError by remember(emailValue, confirmEmailValue) {
        derivedStateOf {
            when {
                emailValue.isBlank() || confirmEmailValue.isBlank() -> null
                !isValidEmail(emailValue) -> "Введите корректную почту"
                emailValue != confirmEmailValue -> "Почты не совпадают"
                else -> null
            }
        }
    }
    // The country is not checked here, so a blank country still allows submission.
    val canSubmit = emailError == null && emailValue.isNotBlank() && confirmEmailValue.isNotBlank()
    val scroll = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(scroll)
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        PeldeNexTopBar(
            title = "Регистрация",
            subtitle = "Шаг 1 из 3",
            navigationIcon = Icons.Filled.ArrowBack,
            onNavigationClick = onBack
        )
        // The progress value is fixed at one third, matching the "step 1 of 3" subtitle.
        LinearProgressIndicator(
            progress = { 0.33f },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = PeldeNexAccent,
            trackColor = PeldeNexAccent.copy(alpha = 0.1f),
            strokeCap = StrokeCap.Round
        )
        Spacer(Modifier.height(8.dp))
        Text("Начнем с основ", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            color = PeldeNexOnSurface)
        Text("Введите вашу почту и страну для начала регистрации",
            style = MaterialTheme.typography.bodyMedium, color = PeldeNexMuted)

        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                PeldeNexTextField(
                    value = emailValue,
                    onValueChange = { updated -> emailValue = sanitizeEmailInput(updated) },
                    label = "Электронная почта",
                    modifier = Modifier.fillMaxWidth()
                )
                PeldeNexTextField(
                    value = confirmEmailValue,
                    onValueChange = { updated -> confirmEmailValue = sanitizeEmailInput(updated) },
                    label = "Подтвердите почту",
                    modifier = Modifier.fillMaxWidth()
                )
                PeldeNexTextField(
                    value = countryValue,
                    onValueChange = { countryValue = it },
                    label = "Страна",
                    modifier = Modifier.fillMaxWidth()
                )
                // The block is shown when either message exists; the local e-mail error wins over
                // the external one, so a server error stays hidden until the local fields are
                // consistent.
                AnimatedVisibility(visible = !emailError.isNullOrBlank() || !error.isNullOrBlank(), enter = fadeIn(), exit = fadeOut()) {
                    PeldeNexError(emailError ?: error)
                }
                Spacer(Modifier.height(8.dp))
                // Only the first e-mail is sent, and it is already sanitized; the country goes out
                // exactly as typed.
                PeldeNexPrimaryButton("Продолжить", onClick = { onSubmit(emailValue, countryValue) }, enabled = canSubmit, modifier = Modifier.fillMaxWidth().height(52.dp))
            }
        }
        Spacer(Modifier.weight(1f))
        Text("Нажимая «Продолжить», вы соглашаетесь с условиями использования и политикой конфиденциальности",
            style = MaterialTheme.typography.bodySmall, color = PeldeNexMuted, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), textAlign = TextAlign.Center)
    }
}

private fun sanitizeEmailInput(raw: String): String {
    val filtered = raw.filterNot { it.isWhitespace() }
    return filtered.lowercase()
}

private fun isValidEmail(value: String): Boolean {
    val regex = Regex("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}$")
    return regex.matches(value)
}
