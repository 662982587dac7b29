/*
 * Renders the sign-in screen as one scrollable column: an emblem and title, a card with login and
 * password fields, an error line and a sign-in button, then entries for QR sign-in, recovery and
 * registration. Both fields live in local saveable state and lose all whitespace as they are
 * typed. The screen itself never authenticates or navigates; every action goes to the caller
 * through a callback, and the caller supplies the error text.
 */
package com.peldenex.app.features.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPasswordField
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSecondaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant

@Composable
fun AuthScreen(
  error: String?,
  onLogin: (String, String) -> Unit,
  onOpenRegister: () -> Unit,
  onOpenRecovery: () -> Unit,
  onOpenQr: () -> Unit,
) {
  // rememberSaveable keeps the typed values across configuration changes and process recreation,
  // since plain Strings are saveable by default.
  var login by rememberSaveable { mutableStateOf("") }
  var password by rememberSaveable { mutableStateOf("") }
  // navigationBarsPadding comes before verticalScroll so the viewport stays clear of the
  // navigation bar, while the trailing padding applies to the scrolled content.
  Column(
    modifier = Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState())
      .padding(horizontal = 24.dp, vertical = 20.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    Spacer(Modifier.height(30.dp))

    // The circles stack centred: the faint 100 dp halo behind the 86 dp disc leaves a 7 dp ring on
    // each side, and the disc's border fades from the accent colour to transparent.
    Box(contentAlignment = Alignment.Center) {
      Surface(
        modifier = Modifier.size(100.dp),
        shape = CircleShape,
        color = PeldeNexAccent.copy(alpha = 0.05f)
      ) {}
      Surface(
        modifier = Modifier.size(86.dp),
        shape = CircleShape,
        color = PeldeNexSurfaceVariant,
        border = BorderStroke(2.dp, Brush.linearGradient(listOf(PeldeNexAccent, Color.Transparent)))
      ) {}
    }

    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text("PeldeNex", style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp), color = PeldeNexOnSurface)
      Text("Мистический техно-минимализм", style = MaterialTheme.typography.bodySmall, color = PeldeNexMuted)
    }

    Spacer(Modifier.height(20.dp))

    PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) {
      Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Filtering in the change callback means a pasted " user name\n" is stored and shown as
        // "username".
        PeldeNexTextField(login, { login = normalizeLogin(it) }, "Логин", modifier = Modifier.fillMaxWidth())
        PeldeNexPasswordField(password, { password = removeWhitespaces(it) }, "Пароль", modifier = Modifier.fillMaxWidth())
        // A non-blank error fades the message in; during fade-out the content is still composed
        // with whatever error currently holds, possibly null.
        AnimatedVisibility(!error.isNullOrBlank(), enter = fadeIn(), exit = fadeOut()) { PeldeNexError(error) }
        Spacer(Modifier.height(8.dp))
        // The current values are sent with no emptiness check, so empty strings can reach onLogin.
        PeldeNexPrimaryButton("Войти", onClick = { onLogin(login, password) }, modifier = Modifier.fillMaxWidth().height(52.dp))
      }
    }

    // Equal weights give each divider half of the width left after the label and the two 12 dp
    // gaps.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      HorizontalDivider(modifier = Modifier.weight(1f), color = PeldeNexMuted.copy(alpha = 0.2f))
      Text("ИЛИ", style = MaterialTheme.typography.labelSmall, color = PeldeNexMuted)
      HorizontalDivider(modifier = Modifier.weight(1f), color = PeldeNexMuted.copy(alpha = 0.2f))
    }

    PeldeNexSecondaryButton("Войти через QR-код", onClick = onOpenQr, modifier = Modifier.fillMaxWidth())

    Spacer(Modifier.weight(1f))

    // SpaceBetween pins recovery to the start edge and registration to the end edge.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
      PeldeNexGhostButton("Восстановить доступ", onClick = onOpenRecovery)
      PeldeNexGhostButton("Создать аккаунт", onClick = onOpenRegister)
    }
    Spacer(Modifier.height(20.dp))
  }
}

/**
 * Drops every character Char.isWhitespace accepts, including tabs and line breaks, so "a b\tc"
 * becomes "abc"; the function below applies the identical filter to the password.
 */
private fun normalizeLogin(raw: String): String = raw.filter { !it.isWhitespace() }
private fun removeWhitespaces(raw: String): String = raw.filter { !it.isWhitespace() }
