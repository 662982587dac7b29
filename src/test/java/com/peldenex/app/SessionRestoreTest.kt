/*
 * Stores a session before MainActivity launches and checks how startup handles it. The order 1
 * rule writes a token and a user whose id is old: methods whose names start with valid get a token
 * issued by the server, others an unknown one. A valid token leads to Home, and the stored user is
 * replaced by the server's account. An unknown token ends on the sign-up screen with the stored
 * token cleared.
 */
package com.peldenex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.peldenex.app.core.TokenStore
import com.peldenex.app.data.UserDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** A session stored before the start: a valid one opens Home, an unknown one (401) signs out. */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val storedSession = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                runBlocking {
                    // The token is chosen by test method name, so renaming a test changes which
                    // case it runs.
                    tokens.saveToken(if (description.methodName.startsWith("valid")) stub.server.tokenFor("anna") else "expired-token")
                    tokens.saveUser(UserDto("old", "anna", "anna@peldenex.test"))
                }
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    private val tokens get() = TokenStore(ApplicationProvider.getApplicationContext())

    @Test
    fun validTokenRefreshesTheUserAndOpensHome() {
        ui.waitFor("Настройки")
        // Polls the stored user until its id is no longer old, which means the refreshed user has
        // been written.
        rule.waitUntil(5_000) { runBlocking { tokens.userFlow.first() }?.id != "old" }
        assertEquals(stub.server.account("anna").id, runBlocking { tokens.userFlow.first() }!!.id)
    }

    @Test
    fun unknownTokenClearsTheSessionAndShowsLogin() {
        ui.waitFor("Создать аккаунт")
        assertNull(runBlocking { tokens.tokenFlow.first() })
    }
}
