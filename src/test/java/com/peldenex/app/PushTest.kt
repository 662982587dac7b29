/*
 * Checks push handling while no activity runs: createEmptyComposeRule gives UiSteps a compose host
 * without launching MainActivity. A RemoteMessage built from a Bundle goes straight to the
 * messaging service. The content intent of the posted notification then launches MainActivity,
 * which must open the chat named in EXTRA_OPEN_CHAT_ID. Last, a token passed to onNewToken must
 * reach the server's account record.
 */
package com.peldenex.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push for anna arrives while the app is closed; its notification opens the chat. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val signedIn = SignedInRule(stub, "anna")

    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    private val ui = UiSteps(rule)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aPushPostsANotificationWhoseTapOpensTheChat() {
        val chat = stub.server.directChat("anna", "boris")
        // create() runs the service's onCreate before the message is delivered.
        val service = Robolectric.buildService(PeldeNexFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("chatId", chat.id); putString("senderName", "Борис Петров"); putString("body", "Ты где?")
        }))
        // single() fails if the message posted no notification or more than one.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(shadowOf(n).contentText.contains("Ты где?"))
        val intent: Intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(chat.id, intent.getStringExtra(MainActivity.EXTRA_OPEN_CHAT_ID))

        // use closes the scenario at the end of the block, so the activity is torn down before the
        // token check.
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            ui.waitFor("Созвонимся вечером?")
            scenario.onActivity { assertEquals(chat.id, ViewModelProvider(it)[AppViewModel::class.java].uiState.value.activeChatId) }
        }

        service.onNewToken("push-token-2")
        ui.until { stub.server.account("anna").pushToken == "push-token-2" }
    }
}
