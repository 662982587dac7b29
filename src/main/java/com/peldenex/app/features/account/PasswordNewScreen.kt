/*
 * Collects a new password twice and passes it to the caller. Two saveable text states feed a
 * derived validity flag that enables the submit button, and the button sends the first field's
 * value to onSubmit. A top-bar action opens a confirmation dialog whose confirm button calls
 * onBack. An error string supplied by the caller fades in under the fields whenever it is not
 * blank.
 */
package com.peldenex.app.features.account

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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexPasswordField
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant

@Composable
fun PasswordNewScreen(error: String?, onSubmit: (String) -> Unit, onBack: () -> Unit) {
    // rememberSaveable keeps both inputs and the dialog flag through configuration changes and
    // saved-state restoration, so rotating the device neither clears typed text nor closes an open
    // dialog.
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var showCancelDialog by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition from the stripped values: "abc12" twice fails on length 5,
    // "abc123" with "abc124" fails on mismatch, and "abc123" twice passes.
    val isValid = password.length >= 6 && password == confirm

    // Tapping outside or pressing the dismiss button only clears the flag; leaving the screen
    // happens only through the confirm button's onBack.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            confirmButton = { TextButton(onClick = onBack) {} },
            dismissButton = { TextButton(onClick = { showCancelDialog = false }) {} },
            title = {},
            text = {},
        )
    }

    Column(
        modifier             = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement  = Arrangement.spacedBy(12.dp),
        horizontalAlignment  = Alignment.Start,
    ) {
        PeldeNexTopBar(
            title      = "Новый пароль",
            actions   = {
                Surface(
                    onClick  = { showCancelDialog = true },
                    modifier = Modifier.size(40.dp),
                    shape    = RoundedCornerShape(12.dp),
                    color    = PeldeNexSurfaceVariant,
                ) {}
            },
        )

        PeldeNexSectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Whitespace is stripped from both password inputs as the user types
                PeldeNexPasswordField(
                    value         = password,
                    onValueChange = { password = it.filterNot { c -> c.isWhitespace() } },
                    label         = "Новый пароль",
                    modifier      = Modifier.fillMaxWidth(),
                )
                PeldeNexPasswordField(
                    value         = confirm,
                    onValueChange = { confirm = it.filterNot { c -> c.isWhitespace() } },
                    label         = "Повторите пароль",
                    modifier      = Modifier.fillMaxWidth(),
                )

                // Visibility follows the error parameter alone, so typing does not hide a shown
                // error; it stays until the caller passes a null or blank value.
                AnimatedVisibility(
                    visible = !error.isNullOrBlank(),
                    enter   = fadeIn(),
                    exit    = fadeOut(),
                ) { PeldeNexError(error) }

                // Only password is sent, because confirm matters only for the isValid check that
                // enables this button.
                PeldeNexPrimaryButton(
                    text    = "Сменить пароль",
                    enabled = isValid,
                    modifier = Modifier.fillMaxWidth(),
                ) { onSubmit(password) }
            }
        }
    }
}
