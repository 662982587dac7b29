/*
 * Hosts the Compose UI and feeds Android lifecycle events and intents into app state. A chat id
 * from the launching intent or a later one is held in Compose state and passed to AppRoot, which
 * clears it through onOpenChatHandled. onStart and onStop report foreground and background to
 * AppViewModel, and onStart also asks it to check for updates and refresh session data. On Android
 * 13 and later, the notification permission is requested after the content is set.
 */
package com.peldenex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.peldenex.app.ui.theme.PeldeNexBackground
import com.peldenex.app.ui.theme.PeldeNexTheme

class MainActivity : ComponentActivity() {
    companion object {
        const val EXTRA_OPEN_CHAT_ID = "open_chat_id"
    }

    /**
     * Held in Compose state so that a new intent recomposes AppRoot with the id. Resetting it to
     * null keeps later recompositions from receiving it again.
     */
    private var pendingOpenChatId by mutableStateOf<String?>(null)
    private val appViewModel: AppViewModel by viewModels()
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The result is not used.
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingOpenChatId = extractOpenChatId(intent)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            PeldeNexTheme {
                PeldeNexBackground {
                    AppRoot(
                        pendingOpenChatId = pendingOpenChatId,
                        onOpenChatHandled = { pendingOpenChatId = null },
                        appViewModel = appViewModel
                    )
                }
            }
        }
        ensureNotificationPermission()
    }

    override fun onStart() {
        super.onStart()
        appViewModel.onAppForeground()
        appViewModel.checkForUpdate()
        appViewModel.refreshSessionData()
    }

    override fun onStop() {
        appViewModel.onAppBackground()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this one.
        setIntent(intent)
        val chatId = extractOpenChatId(intent)
        // A missing or blank id leaves any pending id in place instead of clearing it.
        if (!chatId.isNullOrEmpty()) {
            pendingOpenChatId = chatId
        }
    }

    private fun extractOpenChatId(intent: Intent?): String? {
        val value = intent?.getStringExtra(EXTRA_OPEN_CHAT_ID)?.trim()
        // Trims the extra and maps a blank result to null, so "  " gives null and " abc " gives
        // "abc".
        return value.takeIf { !it.isNullOrBlank() }
    }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
