package com.peldenex.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

/** What a user does on screen, for the tests that go through MainActivity. */
class UiSteps(private val rule: ComposeTestRule) {
    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String) {
        val named = hasText(text) or hasContentDescription(text)
        rule.waitUntil(10_000) { rule.onAllNodes(named).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onNode(named and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.OnClick))
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    fun type(label: String, text: String) {
        waitFor(label)
        val node = rule.onNode(hasSetTextAction() and hasText(label))
        runCatching { node.performScrollTo() }
        node.performTextReplacement(text)
    }

    fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun onText(text: String) = rule.onNodeWithText(text, substring = true)
}
