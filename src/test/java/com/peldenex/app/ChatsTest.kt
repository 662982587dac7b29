/*
 * Robolectric UI tests for the chat list and a direct dialog, run with a signed-in account against
 * the stub server. Each test acts through UiSteps and then confirms the result in the stub's
 * stored messages and media, which it treats as the ground truth. It covers sending, replying,
 * editing, deleting, forwarding, file and voice attachments, and the error shown when a send
 * fails.
 */
package com.peldenex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** anna is signed in; the seed gives her one chat with boris. */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val signedIn = SignedInRule(stub, "anna")

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    private val server get() = stub.server
    /**
     * This reads the stub server's stored messages for one chat, not what the screen shows.
     */
    private fun messagesIn(chatId: String) = server.messageList.filter { it.chatId == chatId }

    /**
     * The seeded preview text doubles as proof that the dialog's history has loaded.
     */
    private fun openBoris() {
        ui.waitFor("Борис Петров")
        ui.tap("Борис Петров")
        ui.waitFor("Созвонимся вечером?")
    }

    /** Sends the composer's text. The app empties the composer, and drops its reply or edit, once the server has answered. */
    private fun send(text: String) {
        ui.type("Сообщение", text)
        ui.tap("Отправить")
        // The send button is not shown while the composer is empty, so its disappearance marks the
        // end of the round trip.
        ui.until { !ui.shows("Отправить") }
    }

    @Test
    fun listShowsTheSeededChatWithItsPreview() {
        ui.waitFor("Борис Петров")
        assertTrue(ui.shows("Созвонимся вечером?"))
    }

    @Test
    fun sendReplyEditAndDeleteInTheDialog() {
        openBoris()
        // directChat looks up the chat between the two accounts on the stub server.
        val chat = server.directChat("anna", "boris")
        send("Во сколько?")
        ui.until { messagesIn(chat.id).any { it.body == "Во сколько?" } }

        // A long press opens the message's action menu.
        ui.press("Созвонимся вечером?")
        ui.tap("Ответить")
        send("Давай в восемь")
        ui.until { messagesIn(chat.id).any { it.body == "Давай в восемь" } }
        val question = messagesIn(chat.id).first { it.body == "Созвонимся вечером?" }
        // A reply is linked by the id of the quoted message in replyTo.
        assertEquals(question.id, messagesIn(chat.id).first { it.body == "Давай в восемь" }.replyTo)

        ui.press("Во сколько?")
        ui.tap("Изменить")
        send("Во сколько звонок?")
        // An edit keeps the same message, changes its body and sets editedAt.
        ui.until { messagesIn(chat.id).any { it.body == "Во сколько звонок?" && it.editedAt != null } }

        ui.press("Во сколько звонок?")
        ui.tap("Удалить у всех")
        // Deleting for everyone is checked twice: it must be gone from the server and then from
        // the screen.
        ui.until { messagesIn(chat.id).none { it.body == "Во сколько звонок?" } }
        ui.until { !ui.shows("Во сколько звонок?") }
    }

    @Test
    fun searchStartsAChatAndAMessageIsForwardedToIt() {
        ui.waitFor("Борис Петров")
        ui.tap("Поиск")
        ui.type("Поиск по логину", "ver")
        // Typing part of a login lists matching accounts; tapping one opens a chat with them.
        ui.tap("@vera")
        ui.waitFor("Вера Иванова")
        ui.tap("Назад")
        openBoris()
        ui.press("Созвонимся вечером?")
        ui.tap("Переслать")
        ui.tap("Вера Иванова")
        // The chat with this contact exists only because the search created it.
        val vera = server.directChat("anna", "vera")
        ui.until { messagesIn(vera.id).any { it.body == "Созвонимся вечером?" && it.forwardFromMessageId != null } }
    }

    @Test
    fun aPickedFileIsUploadedAndSent() {
        openBoris()
        val file = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "plan.txt").apply { writeText("план на вечер") }
        ui.tap("Файл")
        // No real picker appears under Robolectric. The test reads the intent the app started and
        // answers it with a file URI as the result.
        rule.activityRule.scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        val chat = server.directChat("anna", "boris")
        ui.until { messagesIn(chat.id).any { it.mediaIds.isNotEmpty() } }
        // single() asserts that the message carries exactly one media id.
        val media = server.mediaFiles.getValue(messagesIn(chat.id).first { it.mediaIds.isNotEmpty() }.mediaIds.single())
        assertEquals("план на вечер", String(media.bytes))
        ui.waitFor("plan.txt", substring = true)
    }

    @Test
    fun holdingTheMicrophoneSendsAVoiceMessageThatPlays() {
        // The permission is granted up front, so holding the button records without a permission
        // prompt.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openBoris()
        // Holding for 1.5 s records a clip long enough to be sent.
        ui.hold("Голосовое сообщение", 1_500)
        val chat = server.directChat("anna", "boris")
        ui.until { messagesIn(chat.id).any { it.mediaIds.isNotEmpty() } }
        val media = server.mediaFiles.getValue(messagesIn(chat.id).first { it.mediaIds.isNotEmpty() }.mediaIds.single())
        assertTrue(media.dto.mimeType.startsWith("audio/"))

        // The server holds it before the app swaps its pending copy (a local file) for the sent one.
        rule.waitUntil(10_000) { !ui.shows("Отправка") }
        // It plays from the dialog, and the player bar names it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // The media player is faked to report a 1000 ms clip, so tapping play switches the control
        // to pause.
        ui.tap("Слушать")
        ui.waitFor("Пауза")
        assertTrue(ui.shows(media.dto.originalName))
    }

    @Test
    fun aFailedSendKeepsTheTextAndShowsWhy() {
        openBoris()
        // Removing the signed-in account from the chat's members makes the server reject the next
        // send.
        server.directChat("anna", "boris").members.remove(server.account("anna").id)
        ui.type("Сообщение", "Не дойдёт")
        ui.tap("Отправить")
        ui.waitFor("Чат не найден")
        // The typed text stays in the composer after the failure, so nothing the user wrote is
        // lost.
        assertTrue(ui.shows("Не дойдёт"))
    }
}
