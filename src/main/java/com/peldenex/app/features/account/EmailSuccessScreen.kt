/*
 * Shows a confirmation screen with a top bar saying the email address was updated and changed, and
 * one full-width button inside a section card. The screen keeps no state; its only action is the
 * button, which hands control back to the caller through onDone.
 */
package com.peldenex.app.features.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTopBar

@Composable
fun EmailSuccessScreen(onDone: () -> Unit) {
    // Navigation-bar insets are applied before the fixed 14 dp and 6 dp padding, so the content
    // stays clear of the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PeldeNexTopBar(
            title = "Почта обновлена",
            subtitle = "Адрес успешно изменён",
        )

        PeldeNexSectionCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Tapping calls onDone directly, so the caller decides where returning leads.
                PeldeNexPrimaryButton(
                    text = "Вернуться к аккаунту",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onDone,
                )
            }
        }
    }
}
