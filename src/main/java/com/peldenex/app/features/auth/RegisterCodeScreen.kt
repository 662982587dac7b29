/*
 * Collects the six-digit confirmation code for the second registration step and hands every user
 * action back through callbacks. The screen holds only the typed code. The email, the resend
 * countdown and the error message all come from the caller, so the countdown and error change only
 * when the caller recomposes with new values. The verify button sends the code to onVerify, and
 * the back arrow calls onBack. Once resendAfter is zero or below, a resend button takes the
 * countdown's place and calls onResend.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface

@Composable
fun RegisterCodeScreen(
    email: String,
    resendAfter: Int,
    error: String?,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the partly typed code across configuration changes, so rotating the
    // device does not clear it.
    var code by rememberSaveable { mutableStateOf("") }
    val scrollState = rememberScrollState()
    // The column scrolls so the card and buttons can still be reached when the screen is short.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PeldeNexTopBar(
            title = "Регистрация",
            subtitle = "Шаг 2 из 3",
            navigationIcon = Icons.Filled.ArrowBack,
            onNavigationClick = onBack,
        )
        // The progress value is fixed at 0.66 to match the "step 2 of 3" subtitle above it. It
        // does not depend on any state.
        LinearProgressIndicator(
            progress = { 0.66f },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
            color = PeldeNexAccent,
            trackColor = PeldeNexAccent.copy(alpha = 0.1f),
            strokeCap = StrokeCap.Round,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = "Проверьте почту",
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            color = PeldeNexOnSurface,
        )
        Text(
            text = "Мы отправили 6-значный код на почту $email. Введите его ниже.",
            style = MaterialTheme.typography.bodyMedium,
            color = PeldeNexMuted,
        )

        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                PeldeNexTextField(
                    value = code,
                    onValueChange = { if (it.length <= 6) code = it.filter { c -> c.isDigit() } },
                    label = "Код подтверждения",
                    modifier = Modifier.fillMaxWidth(),
                )

                // The error shows only when it is neither null nor blank. An empty string hides it
                // just as null does.
                AnimatedVisibility(
                    visible = !error.isNullOrBlank(),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    PeldeNexError(text = error)
                }

                // The button is enabled only at exactly six characters. Because the stored text
                // holds only digits, a click always passes six digits to onVerify.
                PeldeNexPrimaryButton(
                    text = "Подтвердить",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = code.length == 6,
                    onClick = { onVerify(code) },
                )

                Spacer(Modifier.height(8.dp))

                // resendAfter is only read here and never counted down, so the caller must lower
                // it over time to show the seconds left.
                if (resendAfter > 0) {
                    Text(
                        text = "Отправить код повторно через ${resendAfter}с",
                        style = MaterialTheme.typography.bodySmall,
                        color = PeldeNexMuted,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // This branch appears once resendAfter is zero or negative. It calls onResend
                    // directly and does not clear the typed code.
                    PeldeNexGhostButton(
                        text = "Отправить код ещё раз",
                        onClick = onResend,
                    )
                }
            }
        }
    }
}
