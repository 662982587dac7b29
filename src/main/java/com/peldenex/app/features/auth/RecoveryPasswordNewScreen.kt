/*
 * Collects a new password twice during account recovery and passes it to onSubmit only once both
 * entries match and are at least six characters long. The field values and the cancel-dialog flag
 * are held in rememberSaveable state, so they survive configuration changes. An error from the
 * caller takes precedence over the local mismatch message. Leaving goes through a confirmation
 * dialog before onBack is called.
 */
package com.peldenex.app.features.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexPasswordField
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant

@Composable
fun RecoveryPasswordNewScreen(
    error: String?,
    onSubmit: (password: String) -> Unit,
    onBack: () -> Unit
) {
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var showCancelDialog by rememberSaveable { mutableStateOf(false) }

    // Length is counted after whitespace stripping. For example, "abc123" in both fields enables
    // the button, while "abc12" or a differing confirmation does not.
    val isValid = password.length >= 6 && password == confirm

    // The dialog is composed only while the flag is true. Confirming calls onBack without clearing
    // the flag.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = { Text("Прервать смену пароля?") },
            text = { Text("Процесс смены пароля будет остановлен.") },
            confirmButton = {
                TextButton(onClick = onBack) { Text("Прервать") }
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
        PeldeNexTopBar(
            title = "Новый пароль",
            actions = {
                Surface(
                    onClick = { showCancelDialog = true },
                    shape = RoundedCornerShape(12.dp),
                    color = PeldeNexSurfaceVariant,
                    modifier = Modifier.size(40.dp)
                ) { IconClose() }
            }
        )

        PeldeNexSectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Whitespace is removed on every edit, so a pasted "ab c" is stored as "abc".
                PeldeNexPasswordField(
                    password,
                    { password = it.filterNot { ch -> ch.isWhitespace() } },
                    "Новый пароль",
                    Modifier.fillMaxWidth()
                )
                PeldeNexPasswordField(
                    confirm,
                    { confirm = it.filterNot { ch -> ch.isWhitespace() } },
                    "Повторите пароль",
                    Modifier.fillMaxWidth()
                )

                // A non-null caller error replaces the local mismatch text. With no error and
                // matching fields, the message is null.
                val message = error ?: if (password != confirm) "Пароли не совпадают" else null
                // The mismatch hint waits until the confirmation field has content, so typing only
                // the first field shows nothing. A non-blank caller error shows regardless.
                AnimatedVisibility(
                    visible = !error.isNullOrBlank() || (confirm.isNotBlank() && password != confirm),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    PeldeNexError(message)
                }

                // Only isValid gates the button, so a caller error does not block resubmitting.
                PeldeNexPrimaryButton(
                    text = "Сменить пароль",
                    enabled = isValid,
                    onClick = { onSubmit(password) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
