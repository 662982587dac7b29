/*
 * Robolectric UI tests for account actions reached from the drawer, run against a stub server.
 * Rule order matters: the stub server starts first, then the signed-in rule writes a token and
 * user into TokenStore, and only then is MainActivity launched. The app therefore opens already
 * signed in. Each test drives the screens through UiSteps, then checks the stub server's state or
 * calls it directly to confirm what changed on the server side.
 */
package com.peldenex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.peldenex.app.core.TokenStore
import com.peldenex.app.data.UserDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** anna is signed in on this device; each job starts from the drawer. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val signedIn = object : ExternalResource() {
        // This runs before the activity rule, so the app finds this session on launch. The device
        // name given here is what devicesEndOtherSessions sets against a second session.
        override fun before() = runBlocking {
            tokens.saveToken(stub.server.tokenFor("anna", "Этот телефон"))
            tokens.saveUser(UserDto(stub.server.account("anna").id, "anna", "anna@peldenex.test"))
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    /**
     * A getter, so each access builds a new TokenStore over the application context instead of
     * holding one instance.
     */
    private val tokens get() = TokenStore(ApplicationProvider.getApplicationContext())
    private val anna get() = stub.server.account("anna")

    /**
     * It waits for the chat list first, because the drawer button only exists once the signed-in
     * home screen is shown.
     */
    private fun open(section: String) {
        ui.waitFor("Чаты")
        ui.tap("Меню")
        ui.tap(section)
    }

    @Test
    fun logOutFromSettingsClearsTheSessionAndPushToken() {
        anna.pushToken = "fcm-token"
        // The token is captured before logging out, so that afterwards the same token can be
        // checked against the server.
        val token = runBlocking { tokens.tokenFlow.first() }!!
        open("Настройки")
        ui.tap("Выйти")
        ui.waitFor("Создать аккаунт")
        assertNull(runBlocking { tokens.tokenFlow.first() })
        // Clearing the push token on the server happens apart from the navigation back to sign-in,
        // so it is polled for up to 5 s.
        rule.waitUntil(5_000) { anna.pushToken == null }
        // A 401 from a direct call shows that the server ended the session too, not just the local
        // copy.
        assertEquals(401, meStatus(token))
    }

    @Test
    fun changePasswordThenTheRetryWaitShows() {
        open("Настройки")
        ui.tap("Безопасность")
        ui.tap("Смена пароля")
        ui.waitFor("Код из 6 цифр")
        // The stub's mailbox holds the code sent to each address. getValue throws if nothing was
        // sent, which fails the test right here.
        ui.type("Код из 6 цифр", stub.server.mailbox.getValue("anna@peldenex.test"))
        ui.tap("Подтвердить")
        ui.type("Новый пароль", "changed1")
        ui.type("Повторите пароль", "changed2")
        // With the repeated password different from the new one, the submit button stays disabled.
        rule.onNode(hasText("Сменить пароль")).assertIsNotEnabled()
        ui.type("Повторите пароль", "changed1")
        ui.tap("Сменить пароль")
        ui.waitFor("Пароль изменён")
        ui.tap("Вернуться к аккаунту")
        ui.tap("Безопасность")
        ui.tap("Смена пароля")
        // A second request right after the change shows a text containing "Повтор через" instead
        // of a new code field.
        ui.waitFor("Повтор через", substring = true)
    }

    @Test
    fun changeEmailUpdatesTheSavedUser() {
        open("Настройки")
        ui.tap("Безопасность")
        ui.tap("Смена почты")
        ui.waitFor("Код из 6 цифр")
        ui.type("Код из 6 цифр", stub.server.mailbox.getValue("anna@peldenex.test"))
        ui.tap("Подтвердить")
        ui.type("Введите почту", "anna.new@peldenex.test")
        ui.type("Подтвердите почту", "anna.new@peldenex.test")
        ui.tap("Отправить код")
        ui.waitFor("Подтвердите почту")
        // The code to the new address arrives asynchronously, so the mailbox is polled before the
        // code is read.
        rule.waitUntil(5_000) { stub.server.mailbox.containsKey("anna.new@peldenex.test") }
        ui.type("Код из 6 цифр", stub.server.mailbox.getValue("anna.new@peldenex.test"))
        ui.tap("Подтвердить")
        ui.waitFor("Почта обновлена")
        // The saved user in TokenStore must carry the new address, not only the server's copy.
        assertEquals("anna.new@peldenex.test", runBlocking { tokens.userFlow.first() }!!.email)
    }

    @Test
    fun devicesEndOtherSessions() {
        // This creates a second live session for the same account under another device name.
        val other = stub.server.tokenFor("anna", "Планшет")
        open("Настройки")
        ui.tap("Устройства")
        ui.waitFor("Планшет", substring = true)
        ui.tap("Завершить все другие сеансы")
        ui.tap("Завершить")
        rule.waitUntil(5_000) { !ui.shows("Планшет") }
        assertEquals(401, meStatus(other))
    }

    /**
     * It calls /api/auth/me with OkHttp, outside the app, so the status reflects only the server's
     * view of the token. use closes the response.
     */
    private fun meStatus(token: String): Int {
        val request = okhttp3.Request.Builder().url(stub.server.baseUrl + "/api/auth/me").header("Authorization", "Bearer $token").build()
        return okhttp3.OkHttpClient().newCall(request).execute().use { it.code }
    }

    @Test
    fun approveQrSignIn() {
        // startQr creates a pending challenge. The test types its id and code by hand instead of
        // scanning.
        val pending = stub.server.startQr()
        open("Настройки")
        ui.tap("Вход по QR-коду")
        ui.type("Идентификатор входа", pending.id)
        ui.type("Код", pending.code)
        ui.tap("Подтвердить вход")
        rule.waitUntil(5_000) { pending.approvedToken != null }
        assertNotNull(pending.approvedToken)
    }

    @Test
    fun editProfileSavesNamesAndContacts() {
        open("Профиль")
        ui.tap("Редактировать")
        ui.type("Имя", "Аня")
        ui.tap("Добавить контакт")
        // The new contact field is found by its placeholder text.
        ui.type("name@example.com", "anna@mail.test")
        ui.tap("Сохранить")
        ui.waitFor("Почта: anna@mail.test")
        assertEquals("Аня", anna.profile.firstName)
        // single() also asserts that exactly one contact was saved.
        assertEquals("email", anna.profile.contacts.single().type)
    }
}
