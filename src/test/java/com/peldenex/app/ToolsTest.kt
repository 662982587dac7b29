/*
 * Covers the tools screens: the pentagon guide, breathing sessions, and breathing settings and
 * history kept on the server. The session test shrinks a session to one round of one breath with
 * one-second holds, so it finishes within the wait. runBreathingRounds is also driven directly,
 * with callbacks that record phases and pulses. The last test seeds history through callAs, then
 * checks the order and that an offline settings save keeps the new values locally.
 */
package com.peldenex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.peldenex.app.features.tools.BreathingPhase
import com.peldenex.app.features.tools.runBreathingRounds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** anna is signed in and opens the tools from the drawer. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val signedIn = SignedInRule(stub, "anna")

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * The server's pair of settings and session list for the signed-in account; null while the
     * server has no entry for it.
     */
    private val serverBreathing get() = stub.server.breathingData[stub.server.account("anna").id]

    private fun tools() {
        ui.waitFor("Чаты")
        ui.tap("Меню")
        ui.tap("Инструменты")
        ui.waitFor("Трекеры")
    }

    @Test
    fun thePentagonOpensWithItsCardsAndReturns() {
        tools()
        ui.tap("Пятиугольник физических качеств")
        ui.waitFor("Твой пятиугольник функциональности")
        assertTrue(ui.shows("1. Оцени себя"))
        ui.tap("Назад")
        ui.waitFor("Дыхание")
    }

    @Test
    fun aOneRoundSessionReachesItsResultAndHistory() {
        tools()
        ui.tap("Дыхание")
        ui.tap("Понятно, продолжить")
        ui.tap("Настройки")
        ui.type("Раунды", "1")
        ui.type("Вдохов за раунд", "1")
        ui.type("Подготовка, с", "0")
        ui.tap("до цели")
        ui.type("Цель задержки, с", "1")
        ui.type("Задержка на вдохе, с", "1")
        ui.tap("Музыка во время задержки")
        ui.tap("Сохранить")
        // Waits until the saved settings reach the server with one round and music turned on.
        ui.until { serverBreathing?.first?.let { it.rounds == 1 && it.retentionMusicEnabled } == true }
        ui.tap("Начать сессию")
        rule.waitUntil(20_000) { ui.shows("Сессия завершена") }
        ui.tap("История")
        ui.waitFor("Задержки: 1 с")
        ui.until { serverBreathing?.second?.size == 1 }
        assertEquals(listOf(1), vm.uiState.value.breathingState.history.single().retentionSeconds)
    }

    @Test
    fun everyPhaseIsReportedAndRetentionModesEndAsSet() = runBlocking {
        val phases = mutableListOf<BreathingPhase>()
        val pulses = mutableListOf<Boolean>()
        val base = BreathingSettings(rounds = 2, breathsPerRound = 2, targetRetentionSeconds = 3, recoveryHoldSeconds = 1)
        // The third lambda returns false here, so TARGET mode holds exactly the 3-second target in
        // each round; the fourth records a phase only when it differs from the last one.
        val target = runBreathingRounds(base.copy(retentionMode = BreathingRetentionMode.TARGET), { }, { false }, { p, _, _ -> if (phases.lastOrNull() != p) phases += p }, { pulses += it })
        assertEquals(listOf(3, 3), target)
        assertEquals(
            listOf(BreathingPhase.BREATHING, BreathingPhase.RETENTION, BreathingPhase.RECOVERY_HOLD, BreathingPhase.BREATHING, BreathingPhase.RETENTION, BreathingPhase.RECOVERY_HOLD, BreathingPhase.COMPLETE),
            phases,
        )
        // Two rounds of two breaths give four true, false pairs.
        assertEquals(listOf(true, false, true, false, true, false, true, false), pulses)

        // FREE and SOFT_GUIDE go past the target until the user breathes in.
        for (mode in listOf(BreathingRetentionMode.FREE, BreathingRetentionMode.SOFT_GUIDE)) {
            var held = 0
            // held follows the seconds reported during RETENTION, and the third lambda ends the
            // hold at 5, past the 3-second target.
            val free = runBreathingRounds(base.copy(retentionMode = mode, rounds = 1), { }, { held >= 5 }, { p, _, s -> if (p == BreathingPhase.RETENTION) held = s }, { })
            assertEquals(listOf(5), free)
        }
    }

    @Test
    fun historyIsNewestFirstAndAFailedSaveKeepsTheSettings() {
        // Sessions are posted out of order, so the newest-first history must come from sorting by
        // start time.
        listOf(1_000L, 3_000L, 2_000L).forEach {
            stub.server.callAs("anna", "POST", "/api/breathing/session", """{"startedAtEpochMillis":$it,"retentionSeconds":[10]}""")
        }
        tools()
        ui.tap("Дыхание")
        ui.until { vm.uiState.value.breathingState.history.size == 3 }
        assertEquals(listOf(3_000L, 2_000L, 1_000L), vm.uiState.value.breathingState.history.map { it.startedAtEpochMillis })
        // A session saved locally lands in its place by start time, between 3 000 and 2 000.
        vm.saveBreathingSession(BreathingSessionSummary(startedAtEpochMillis = 2_500L))
        assertEquals(listOf(3_000L, 2_500L, 2_000L, 1_000L), vm.uiState.value.breathingState.history.map { it.startedAtEpochMillis })

        // With the server offline the save sets an error, yet the settings keep rounds = 7 and the
        // screen shows it.
        stub.server.offline = true
        vm.saveBreathingSettings(BreathingSettings(rounds = 7))
        ui.until { vm.uiState.value.breathingState.error != null }
        assertEquals(7, vm.uiState.value.breathingState.settings.rounds)
        ui.waitFor("Раундов: 7", substring = true)
    }
}
