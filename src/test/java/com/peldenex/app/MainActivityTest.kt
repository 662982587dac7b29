/*
 * Launches MainActivity with only the server rule and no stored session. It waits up to ten
 * seconds for a node with the text Войти, then asserts that the sign-in button and the login and
 * password fields are displayed.
 */
package com.peldenex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun coldStartWithoutSessionShowsLogin() {
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Войти")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Войти").assertIsDisplayed()
        rule.onNodeWithText("Логин").assertIsDisplayed()
        rule.onNodeWithText("Пароль").assertIsDisplayed()
    }
}
