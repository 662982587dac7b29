/*
 * Drives the Compose UI in tests as a user would: each step waits up to 10 s for a node matched by
 * text or content description, acts on it, then waits for idle. until polls conditions beyond the
 * screen, while shows and onText look once without waiting.
 */
package com.peldenex.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

/** What a user does on screen, for the tests that go through MainActivity. */
class UiSteps(private val rule: ComposeTestRule) {
    /**
     * Throws once 10 s pass with no node whose text or content description matches; substring lets
     * part of it match.
     */
    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String, last: Boolean = false) {
        // Requiring an OnClick action skips plain labels that carry the same text.
        val named = (hasText(text) or hasContentDescription(text)) and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        rule.waitUntil(10_000) { rule.onAllNodes(named).fetchSemanticsNodes().isNotEmpty() }
        // The first match, as the drawer's "Меню" comes before the overflow menu's.
        val all = rule.onAllNodes(named)
        val node = if (last) all.onLast() else all.onFirst()
        // performScrollTo fails outside a scrollable container; runCatching drops that and the
        // click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    fun type(label: String, text: String) {
        waitFor(label)
        // onNode needs exactly one field that takes text and matches label; replacement overwrites
        // the field's whole content.
        val node = rule.onNode(hasSetTextAction() and hasText(label))
        runCatching { node.performScrollTo() }
        node.performTextReplacement(text)
    }

    /** A long press, as on a chat or a message. */
    fun press(text: String) {
        // Not a text field: a long press there would open the text selection instead. The composer
        // may still hold a text just sent while the list shows it only once the server has answered.
        val target = hasText(text, substring = true) and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.OnLongClick) and !hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        // With several matches the earliest wins; the gesture is a touch long click, not a
        // semantics action.
        rule.onAllNodes(target).onFirst().performTouchInput { longClick() }
        rule.waitForIdle()
    }

    /** Holds the control named desc for millis, as the microphone is held while recording. */
    fun hold(desc: String, millis: Long) {
        rule.onNode(hasContentDescription(desc)).performTouchInput {
            down(center)
            // The gap is gesture time, so the press counts as millis long without the test
            // sleeping.
            advanceEventTime(millis)
            up()
        }
        rule.waitForIdle()
    }

    /** Waits for something outside the screen (the server, a store) while the app keeps working. */
    fun until(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // Throws IllegalStateException after the wall-clock deadline; with 50 ms naps, 10_000
            // ms allows about 200 polls.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            Thread.sleep(50)
            rule.waitForIdle()
        }
    }

    /**
     * One look at the screen with no waiting; a substring of the text or content description is
     * enough.
     */
    fun shows(text: String) =
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun onText(text: String) = rule.onNodeWithText(text, substring = true)
}
