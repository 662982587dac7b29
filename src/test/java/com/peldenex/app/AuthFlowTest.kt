/*
 * UI tests for the signed-out flows, run against the stub server: login confirmed by an emailed
 * code, QR sign-in, registration, and recovery of the username or password. There is no signed-in
 * rule, so every test starts on the login screen. Codes are read from the stub's mailbox, just as
 * a user would read them from mail.
 */
package com.peldenex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.peldenex.app.core.TokenStore
import com.peldenex.stub.Seed
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    private val tokens get() = TokenStore(ApplicationProvider.getApplicationContext())

    /**
     * getValue throws if nothing was sent to that address, so a missing mail fails the test at the
     * step that needs it.
     */
    private fun code(address: String) = stub.server.mailbox.getValue(address)

    private fun login(user: String, password: String) {
        ui.type("Логин", user)
        ui.type("Пароль", password)
        ui.tap("Войти")
    }

    @Test
    fun logInWithCodeSavesTheSessionAndShowsHome() {
        login("anna", Seed.PASSWORD)
        ui.waitFor("Проверка входа")
        // A wrong code goes first, to check that the error appears and the same challenge still
        // accepts the right code afterwards.
        ui.type("Код подтверждения", "000000")
        ui.tap("Войти в аккаунт")
        ui.waitFor("Неверный код")
        ui.type("Код подтверждения", code("anna@peldenex.test"))
        ui.tap("Войти в аккаунт")
        ui.waitFor("Настройки")
        assertEquals("anna", runBlocking { tokens.userFlow.first() }!!.username)
    }

    @Test
    fun aQrSignInApprovedFromAnotherDeviceShowsHome() {
        ui.tap("Войти через QR-код")
        ui.waitFor("Идентификатор входа:", substring = true)
        // This reads the single text of the node that shows the prefix and strips the prefix. For
        // example, "Код: 123456" gives "123456".
        fun shown(prefix: String) = ui.onText(prefix).fetchSemanticsNode().config[SemanticsProperties.Text].single().text.removePrefix(prefix)
        val id = shown("Идентификатор входа: ")
        // The seeded account approves the challenge directly through the stub, as another
        // signed-in device would.
        stub.server.callAs("anna", "POST", "/api/auth/qr/approve", """{"challengeId":"$id","code":"${shown("Код: ")}"}""")
        // Moving the test's main clock forward 3 s lets any delayed work the screen has scheduled
        // run without waiting in real time.
        rule.mainClock.advanceTimeBy(3_000)
        ui.waitFor("Настройки")
        assertEquals("anna", runBlocking { tokens.userFlow.first() }!!.username)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        login("anna", "wrong-password")
        ui.waitFor("Неверный логин или пароль")
        // With both fields empty, a different message appears from the one for bad credentials.
        login("", "")
        ui.waitFor("Введите логин и пароль")
    }

    @Test
    fun registerThenLogInWithTheNewAccount() {
        ui.tap("Создать аккаунт")
        ui.type("Электронная почта", "gleb@peldenex.test")
        ui.type("Подтвердите почту", "gleb@peldenex.test")
        ui.type("Страна", "RU")
        ui.tap("Продолжить")
        ui.waitFor("Проверьте почту")
        ui.type("Код подтверждения", code("gleb@peldenex.test"))
        ui.tap("Подтвердить")
        ui.waitFor("Шаг 3 из 3")
        ui.type("Логин", "gleb")
        ui.type("Пароль", "secret12")
        ui.type("Имя", "Глеб")
        ui.tap("Создать аккаунт")
        // substring = true because the confirmation text goes on after these words.
        ui.waitFor("Аккаунт создан", substring = true)
        login("gleb", "secret12")
        // Reaching the code check proves the new credentials were accepted.
        ui.waitFor("Проверка входа")
    }

    @Test
    fun recoverUsernameByMail() {
        ui.tap("Восстановить доступ")
        ui.tap("Напомнить логин")
        ui.type("Почта", "vera@peldenex.test")
        ui.tap("Отправить код")
        ui.waitFor("Код из 6 цифр")
        ui.type("Код из 6 цифр", code("vera@peldenex.test"))
        ui.tap("Подтвердить")
        // The recovered username is shown on screen after the code is confirmed.
        ui.waitFor("vera")
        ui.tap("Войти")
        ui.waitFor("Создать аккаунт")
    }

    @Test
    fun recoverPasswordThenOnlyTheNewOneWorks() {
        ui.tap("Восстановить доступ")
        ui.tap("Сменить пароль")
        ui.type("Электронная почта", "boris@peldenex.test")
        ui.tap("Отправить код")
        ui.waitFor("Код из 6 цифр")
        ui.type("Код из 6 цифр", code("boris@peldenex.test"))
        ui.tap("Подтвердить")
        ui.type("Новый пароль", "newpass1")
        ui.type("Повторите пароль", "newpass1")
        ui.tap("Сменить пароль")
        ui.waitFor("Пароль изменён")
        ui.tap("Войти")
        // The seed password must now be rejected, and only the new one reaches the code check.
        login("boris", Seed.PASSWORD)
        ui.waitFor("Неверный логин или пароль")
        login("boris", "newpass1")
        ui.waitFor("Проверка входа")
    }
}
