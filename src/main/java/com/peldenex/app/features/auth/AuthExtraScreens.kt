/*
 * Provides the extra sign-in screens: the last registration step, the recovery menu, the recovery
 * result and the QR login wait screen. Every screen goes through the private AuthPage wrapper,
 * which gives them the same scrolling layout, a top bar with a back arrow and one card for the
 * content. The screens keep no state of their own except the registration form fields. User
 * actions leave only through the callbacks passed in, so the caller decides navigation and runs
 * the network calls.
 */
package com.peldenex.app.features.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexPasswordField
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSecondaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexOnSurface

/**
 * Lays out every screen here the same way. The column scrolls, stays clear of the navigation bar
 * and spaces its children 16 dp apart. The top bar's back arrow calls onBack, and the content is
 * placed inside one full-width card.
 */
@Composable
private fun AuthPage(title: String, subtitle: String?, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PeldeNexTopBar(title = title, subtitle = subtitle, navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) { content() }
    }
}

/** Step 3 of registration: what registerComplete takes besides the e-mail and country. */
@Composable
fun RegisterProfileScreen(error: String?, onSubmit: (username: String, password: String, firstName: String, lastName: String) -> Unit, onBack: () -> Unit) {
    // rememberSaveable keeps the typed fields across configuration changes, so rotating the device
    // does not empty the form.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    AuthPage("Регистрация", "Шаг 3 из 3", onBack) {
        // Whitespace is removed as the user types, so a pasted login or password with spaces is
        // stored without them.
        PeldeNexTextField(username, { username = it.filter { c -> !c.isWhitespace() } }, "Логин", Modifier.fillMaxWidth())
        PeldeNexPasswordField(password, { password = it.filter { c -> !c.isWhitespace() } }, "Пароль", Modifier.fillMaxWidth())
        PeldeNexTextField(firstName, { firstName = it }, "Имя", Modifier.fillMaxWidth())
        PeldeNexTextField(lastName, { lastName = it }, "Фамилия", Modifier.fillMaxWidth())
        PeldeNexError(error)
        // The button is enabled only when the login is non-blank, the password has at least 6
        // characters and the first name is non-blank. The last name may stay empty. The names are
        // trimmed on submit, while the login and password already carry no whitespace.
        PeldeNexPrimaryButton(
            "Создать аккаунт",
            Modifier.fillMaxWidth(),
            enabled = username.isNotBlank() && password.length >= 6 && firstName.isNotBlank(),
        ) { onSubmit(username, password, firstName.trim(), lastName.trim()) }
    }
}

/**
 * Lets the user choose between a login reminder and a password change. Each button only hands off
 * to its callback, and the top bar's arrow calls onBack.
 */
@Composable
fun RecoveryMenuScreen(onUsername: () -> Unit, onPassword: () -> Unit, onBack: () -> Unit) {
    AuthPage("Восстановить доступ", "Что вы забыли?", onBack) {
        PeldeNexSecondaryButton("Напомнить логин", Modifier.fillMaxWidth(), onClick = onUsername)
        PeldeNexSecondaryButton("Сменить пароль", Modifier.fillMaxWidth(), onClick = onPassword)
    }
}

/** The end of a recovery: the found username or the changed password, and the way back to Login. */
@Composable
fun RecoveryDoneScreen(title: String, text: String, onDone: () -> Unit) {
    // Both the top bar arrow and the button call onDone, so this screen can only lead back to
    // login and not into the recovery flow again.
    AuthPage(title, null, onDone) {
        Text(text, color = PeldeNexOnSurface, style = MaterialTheme.typography.bodyLarge)
        PeldeNexPrimaryButton("Войти", Modifier.fillMaxWidth(), onClick = onDone)
    }
}

/**
 * Only displays the challenge data it is given; it does not poll or confirm anything itself.
 */
@Composable
fun QrLoginScreen(challengeId: String, code: String, error: String?, onBack: () -> Unit) {
    AuthPage("Вход по QR-коду", null, onBack) {
        Text(
            "Откройте PeldeNex на устройстве, где вы уже вошли, и подтвердите вход в разделе «Настройки» → «Вход по QR-коду».",
            color = PeldeNexOnSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        // With an empty challengeId only the instructions, any error and the back button are
        // shown.
        if (challengeId.isNotEmpty()) {
            Text("Идентификатор входа: $challengeId", color = PeldeNexOnSurface, style = MaterialTheme.typography.bodyLarge)
            Text("Код: $code", color = PeldeNexOnSurface, style = MaterialTheme.typography.headlineSmall)
        }
        PeldeNexError(error)
        PeldeNexPrimaryButton("Назад", Modifier.fillMaxWidth(), onClick = onBack)
    }
}
