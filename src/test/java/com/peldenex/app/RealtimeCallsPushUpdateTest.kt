/*
 * Covers realtime events, the call screen and the update prompt, using the seeded direct chat
 * between two accounts. The other member acts through callAs on the server's REST paths or through
 * a raw broadcast, and the test waits for the open chat to show the change. Unknown events go
 * straight to onRealtimeEvent. Moving the activity scenario through lifecycle states drives the
 * connection flag and the version check on resume.
 */
package com.peldenex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** anna is signed in with the chat with boris open or at hand. */
@RunWith(RobolectricTestRunner::class)
class RealtimeCallsPushUpdateTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val signedIn = SignedInRule(stub, "anna")

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val chat get() = stub.server.directChat("anna", "boris")

    private fun openBoris() {
        ui.waitFor("Борис Петров")
        // The test waits for isConnected before opening the chat, so events sent later have a live
        // connection to arrive on.
        ui.until { vm.uiState.value.realtime.isConnected }
        ui.tap("Борис Петров")
        ui.waitFor("Созвонимся вечером?")
    }

    @Test
    fun eventsFromAnotherMemberReachTheOpenChat() {
        openBoris()
        stub.server.callAs("boris", "POST", "/api/v1/chats/${chat.id}/messages", """{"body":"Я на месте"}""")
        ui.waitFor("Я на месте")
        // The message just posted is the last one in the server's list; its id addresses the edit
        // and delete calls.
        val sent = stub.server.messageList.last()
        stub.server.callAs("boris", "POST", "/api/v1/chats/${chat.id}/messages/${sent.id}/edit", """{"body":"Я уже на месте"}""")
        ui.waitFor("Я уже на месте")
        stub.server.callAs("boris", "POST", "/api/v1/chats/${chat.id}/messages/${sent.id}/delete", """{"forAll":true}""")
        rule.waitUntil(5_000) { !ui.shows("Я уже на месте") }
        // After a delete for all members, the chat list's last_message falls back to the earlier
        // message.
        assertEquals("Созвонимся вечером?", vm.uiState.value.chats.single { it.id == chat.id }.last_message)

        val boris = stub.server.account("boris").id
        // A raw activity event is sent only to the signed-in account, with the other member as its
        // userId.
        stub.server.broadcast(listOf(stub.server.account("anna").id), buildJsonObject {
            put("type", "activity"); put("chatId", chat.id); put("userId", boris); put("activity", "recording_audio")
        })
        ui.waitFor("записывает голосовое...")
        // Advancing the main looper by seven seconds lets the status expire without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        rule.waitUntil(5_000) { !ui.shows("записывает голосовое...") }
    }

    @Test
    fun unknownEventsAreIgnoredAndTheSocketStateFollows() {
        openBoris()
        val before = vm.uiState.value
        vm.onRealtimeEvent(buildJsonObject { put("type", "presence.weird"); put("chatId", chat.id) })
        // An unknown type leaves uiState equal to the snapshot taken before.
        assertEquals(before, vm.uiState.value)
        // Moving to CREATED stops the activity, and the connection flag drops.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(vm.uiState.value.realtime.isConnected)
    }

    @Test
    fun aCallOpensConnectsAndEndsBackInTheChat() {
        // The permission is granted up front, so no permission request comes before the call
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openBoris()
        ui.tap("Аудиозвонок")
        ui.waitFor("Завершить звонок")
        // A substring match on 00:0 accepts any of the timer's first ten seconds.
        ui.waitFor("00:0", substring = true)
        ui.tap("Завершить звонок")
        ui.waitFor("Созвонимся вечером?")
        assertFalse(vm.uiState.value.call.isActive)
    }

    @Test
    fun aNewerVersionIsOfferedAndAnEqualOneIsNot() {
        ui.waitFor("Борис Петров")
        assertFalse(ui.shows("Доступна новая версия"))
        // With the seeded version no prompt shows. After the server's latest version is raised,
        // cycling through CREATED back to RESUMED runs a new check.
        stub.server.latestVersionCode = 62
        stub.server.latestVersionName = "1.2.41"
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        ui.waitFor("Доступна новая версия")
        ui.tap("Скачать")
        // Скачать starts an ACTION_VIEW whose data ends in the apk name built from
        // latestVersionName, and the prompt closes.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.endsWith("peldenex-1.2.41.apk"))
        assertFalse(ui.shows("Доступна новая версия"))
    }
}
