package com.peldenex.app.features.account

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
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSecondaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar

@Composable
internal fun AccountPage(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PeldeNexTopBar(
            title = title,
            subtitle = subtitle,
            navigationIcon = if (onMenu != null) Icons.Filled.Menu else if (onBack != null) Icons.Filled.ArrowBack else null,
            onNavigationClick = onMenu ?: onBack,
        )
        content()
    }
}

/** Settings: the account's sections and sign-out. */
@Composable
fun AccountMenuScreen(
    error: String?,
    onOpenDrawer: () -> Unit,
    onProfile: () -> Unit,
    onSecurity: () -> Unit,
    onDevices: () -> Unit,
    onQr: () -> Unit,
    onLogout: () -> Unit,
) {
    AccountPage("Настройки", onMenu = onOpenDrawer) {
        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            PeldeNexSecondaryButton("Профиль", Modifier.fillMaxWidth(), onClick = onProfile)
            PeldeNexSecondaryButton("Безопасность", Modifier.fillMaxWidth(), onClick = onSecurity)
            PeldeNexSecondaryButton("Устройства", Modifier.fillMaxWidth(), onClick = onDevices)
            PeldeNexSecondaryButton("Вход по QR-коду", Modifier.fillMaxWidth(), onClick = onQr)
            PeldeNexError(error)
            PeldeNexGhostButton("Выйти", onClick = onLogout)
        }
    }
}

@Composable
fun PasswordSuccessScreen(onDone: () -> Unit) {
    AccountPage("Пароль изменён", "Используйте новый пароль при следующем входе") {
        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            PeldeNexPrimaryButton("Вернуться к аккаунту", Modifier.fillMaxWidth(), onClick = onDone)
        }
    }
}

/** Approves a sign-in that another device started: its challenge id and code. */
@Composable
fun QrApproveScreen(error: String?, onApprove: (challengeId: String, code: String) -> Unit, onBack: () -> Unit) {
    var challengeId by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    AccountPage("Вход по QR-коду", "Подтвердите вход на другом устройстве", onBack = onBack) {
        PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
            PeldeNexTextField(challengeId, { challengeId = it }, "Идентификатор входа", Modifier.fillMaxWidth())
            PeldeNexTextField(code, { code = it }, "Код", Modifier.fillMaxWidth())
            PeldeNexError(error)
            PeldeNexPrimaryButton(
                "Подтвердить вход",
                Modifier.fillMaxWidth(),
                enabled = challengeId.isNotBlank() && code.isNotBlank(),
            ) { onApprove(challengeId, code) }
        }
    }
}
