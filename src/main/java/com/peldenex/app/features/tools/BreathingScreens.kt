/*
 * Draws the tools menu and every screen of the breathing practice: the safety notice, home,
 * settings, countdown, live session, result and history. Navigation and storage are left to the
 * callbacks each screen is given. runBreathingRounds holds all session timing and has no UI of its
 * own. BreathingSessionScreen drives it from one coroutine and supplies three things: a wait that
 * counts only unpaused 100 ms ticks, a retention flag set by the Вдохнуть button, and a report
 * callback that writes phase, round and count into Compose state and passes them to
 * BreathingAudioEngine. When the rounds end, the screen builds a BreathingSessionSummary from the
 * wall-clock span and the per-round hold times and hands it to onFinish. The result and history
 * screens both render summaries through SessionSummary.
 */
package com.peldenex.app.features.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.peldenex.app.BreathingRetentionMode
import com.peldenex.app.BreathingSessionSummary
import com.peldenex.app.BreathingSettings
import com.peldenex.app.ToolsDestination
import com.peldenex.app.features.chats.drawerMenuIcon
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSecondaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** One inhale or one exhale. */
internal const val BreathHalfMillis = 1_500L

/** The tools that exist, each opening its first screen. */
@Composable
fun ToolsHomeScreen(onOpenDrawer: () -> Unit, onOpen: (ToolsDestination) -> Unit, onBreathing: () -> Unit) {
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PeldeNexTopBar(title = "Инструменты", navigationContent = { IconButton(onClick = onOpenDrawer, content = drawerMenuIcon) })
        PeldeNexSecondaryButton("Пятиугольник физических качеств", Modifier.fillMaxWidth()) { onOpen(ToolsDestination.PHYSICAL_PENTAGON_HOME) }
        PeldeNexSecondaryButton("Дыхание", Modifier.fillMaxWidth(), onClick = onBreathing)
        PeldeNexSecondaryButton("Трекеры", Modifier.fillMaxWidth()) { onOpen(ToolsDestination.TRACKER_LIST) }
    }
}

/**
 * Runs a session's rounds: breathsPerRound inhale/exhale pulses, a retention that the user ends
 * (TARGET also ends by itself at its target), then the recovery hold. Every phase and step goes to
 * report (phase, round, breath number or seconds held); wait lets a pause stop the clock. Returns the
 * seconds held in each round.
 */
internal suspend fun runBreathingRounds(
    settings: BreathingSettings,
    wait: suspend (Long) -> Unit,
    retentionEnded: () -> Boolean,
    report: (BreathingPhase, Int, Int) -> Unit,
    pulse: (inhale: Boolean) -> Unit,
): List<Int> {
    val held = mutableListOf<Int>()
    // With rounds at 0 or below the range is empty: no breaths or holds run, held stays empty and
    // only COMPLETE is reported.
    for (round in 1..settings.rounds) {
        // Each breath is two BreathHalfMillis waits, so a round of 30 breaths spends 30 × 2 × 1500
        // ms = 90 s here, plus any paused time that wait absorbs.
        for (breath in 1..settings.breathsPerRound) {
            // The breath number is reported before the inhale pulse, so it stays on screen through
            // both the inhale and the exhale.
            report(BreathingPhase.BREATHING, round, breath)
            pulse(true)
            wait(BreathHalfMillis)
            pulse(false)
            wait(BreathHalfMillis)
        }
        var seconds = 0
        // Reporting RETENTION with 0 before the loop lets the caller see the phase change first.
        // BreathingSessionScreen clears its retentionEnded flag on a phase change, so a flag left
        // over from an earlier round cannot end this hold before it starts.
        report(BreathingPhase.RETENTION, round, 0)
        // FREE and SOFT_GUIDE stop only when retentionEnded() turns true. TARGET also stops once
        // seconds reaches targetRetentionSeconds: a target of 60 leaves after the 60th wait with
        // 60 recorded. The check runs only between seconds, so ending mid-second still counts that
        // second in full. A TARGET target of 0 or less records 0.
        while (!retentionEnded() && !(settings.retentionMode == BreathingRetentionMode.TARGET && seconds >= settings.targetRetentionSeconds)) {
            wait(1_000)
            seconds++
            report(BreathingPhase.RETENTION, round, seconds)
        }
        // held gets exactly one entry per round, in round order, and the caller derives both the
        // best hold and the per-round list from it.
        held += seconds
        // Seconds are numbered from 1 and reported before each wait, so a 15 s hold shows 1 to 15.
        // A recoveryHoldSeconds of 0 or less skips the hold entirely.
        for (second in 1..settings.recoveryHoldSeconds) {
            report(BreathingPhase.RECOVERY_HOLD, round, second)
            wait(1_000)
        }
    }
    // COMPLETE carries the configured round count and a count of 0, and the hold list is returned
    // only after this report.
    report(BreathingPhase.COMPLETE, settings.rounds, 0)
    return held
}

@Composable
fun BreathingSafetyScreen(onAccept: () -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PeldeNexTopBar("Дыхание", "Безопасность", Icons.Filled.ArrowBack, onBack)
        PeldeNexSectionCard {
            Text("Практикуйте сидя или лёжа, не в воде и не за рулём. При головокружении, боли или дискомфорте остановитесь и дышите спокойно.", color = PeldeNexOnSurface)
            Text("Проконсультируйтесь с врачом при беременности, эпилепсии, болезнях сердца или давления.", color = PeldeNexMuted)
        }
        PeldeNexPrimaryButton("Понятно, продолжить", Modifier.fillMaxWidth(), onClick = onAccept)
    }
}

@Composable
fun BreathingHomeScreen(settings: BreathingSettings, error: String?, onStart: () -> Unit, onSettings: () -> Unit, onHistory: () -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PeldeNexTopBar("Дыхание", settings.presetName, Icons.Filled.ArrowBack, onBack)
        PeldeNexSectionCard(settings.presetName) {
            Text("Раундов: ${settings.rounds}, вдохов за раунд: ${settings.breathsPerRound}", color = PeldeNexOnSurface)
            // The target is shown for every mode, FREE included, although only TARGET ends a hold
            // when it is reached.
            Text("Задержка: ${retentionLabel(settings.retentionMode)}, цель ${settings.targetRetentionSeconds} с", color = PeldeNexMuted)
        }
        PeldeNexError(error)
        PeldeNexPrimaryButton("Начать сессию", Modifier.fillMaxWidth(), onClick = onStart)
        PeldeNexSecondaryButton("Настройки", Modifier.fillMaxWidth(), onClick = onSettings)
        PeldeNexSecondaryButton("История", Modifier.fillMaxWidth(), onClick = onHistory)
    }
}

/**
 * The when is exhaustive over BreathingRetentionMode, so a new mode will not compile until it gets
 * a label here. The home screen, the settings chips and nothing else depend on these strings.
 */
internal fun retentionLabel(mode: BreathingRetentionMode) = when (mode) {
    BreathingRetentionMode.FREE -> "свободная"
    BreathingRetentionMode.TARGET -> "до цели"
    BreathingRetentionMode.SOFT_GUIDE -> "с ориентиром"
}

@Composable
fun BreathingSettingsScreen(settings: BreathingSettings, onSave: (BreathingSettings) -> Unit, onBack: () -> Unit) {
    // s is a working copy: edits change only it and reach the caller only through Save. Because
    // remember has no key, a new settings argument arriving while this screen stays composed does
    // not replace it.
    var s by remember { mutableStateOf(settings) }
    @Composable
    fun number(label: String, value: Int, min: Int, change: (Int) -> BreathingSettings) {
        // Each field keeps its own raw text, so it can be cleared or hold non-digits. Only text
        // that parses as an Int updates s, clamped to min. Typing 0 into Раунды shows 0 but stores
        // rounds = 1, and an empty field leaves the last parsed value in s.
        var text by remember { mutableStateOf(value.toString()) }
        PeldeNexTextField(text, { text = it; it.toIntOrNull()?.let { n -> s = change(n.coerceAtLeast(min)) } }, label, Modifier.fillMaxWidth(), keyboardType = KeyboardType.Number)
    }
    @Composable
    fun switch(label: String, checked: Boolean, change: (Boolean) -> BreathingSettings) {
        // The whole row is the toggle target. The Switch gets a null onCheckedChange, so it only
        // mirrors checked and the row handles every tap, including taps on the Switch itself.
        Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = { s = change(it) }).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = PeldeNexOnSurface)
            Switch(checked = checked, onCheckedChange = null)
        }
    }
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PeldeNexTopBar("Настройки дыхания", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        number("Раунды", s.rounds, 1) { s.copy(rounds = it) }
        number("Вдохов за раунд", s.breathsPerRound, 1) { s.copy(breathsPerRound = it) }
        number("Подготовка, с", s.prepareSeconds, 0) { s.copy(prepareSeconds = it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per enum entry, in declaration order. Selecting a chip replaces
            // retentionMode, and the chip shown as selected is the one equal to s.retentionMode.
            BreathingRetentionMode.entries.forEach { m -> FilterChip(s.retentionMode == m, { s = s.copy(retentionMode = m) }, { Text(retentionLabel(m)) }) }
        }
        // The target has a minimum of 1, while the preparation and recovery fields allow 0. The
        // countdown and runBreathingRounds treat 0 in those two fields as skipping that step.
        number("Цель задержки, с", s.targetRetentionSeconds, 1) { s.copy(targetRetentionSeconds = it) }
        number("Задержка на вдохе, с", s.recoveryHoldSeconds, 0) { s.copy(recoveryHoldSeconds = it) }
        switch("Звуки", s.sounds) { s.copy(sounds = it) }
        switch("Звуки вдоха и выдоха", s.breathSoundsEnabled) { s.copy(breathSoundsEnabled = it) }
        switch("Музыка во время дыхания", s.phaseMusicEnabled) { s.copy(phaseMusicEnabled = it) }
        switch("Музыка во время задержки", s.retentionMusicEnabled) { s.copy(retentionMusicEnabled = it) }
        switch("Голосовые подсказки", s.voiceGuidance) { s.copy(voiceGuidance = it) }
        switch("Вибрация", s.vibration) { s.copy(vibration = it) }
        // Saves s as it stands, so a field showing unparseable text contributes its last parsed
        // value, or the value it started with.
        PeldeNexPrimaryButton("Сохранить", Modifier.fillMaxWidth()) { onSave(s) }
    }
}

@Composable
fun BreathingPrepareScreen(seconds: Int, onDone: () -> Unit, onBack: () -> Unit) {
    // remember has no key, so the count starts from seconds once and later changes to the argument
    // are ignored.
    var left by remember { mutableIntStateOf(seconds) }
    // Keyed on Unit, the countdown runs once per entry into composition. With seconds = 3 the
    // display goes 3, 2, 1, 0 a second apart and then onDone is called; with 0 or less, onDone
    // fires at once. Leaving the screen cancels the coroutine, so onDone is not called after
    // onBack.
    LaunchedEffect(Unit) {
        while (left > 0) {
            delay(1_000)
            left--
        }
        onDone()
    }
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PeldeNexTopBar("Подготовка", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        Text("Сядьте удобно. Начинаем через $left с", color = PeldeNexOnSurface, style = MaterialTheme.typography.headlineSmall)
    }
}

/** The session itself: every phase and breath is also handed to the sound, voice and vibration engine. */
@Composable
fun BreathingSessionScreen(settings: BreathingSettings, onFinish: (BreathingSessionSummary) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // The engine is created once per entry into composition. The DisposableEffect keyed on it
    // passes settings once and calls release when the screen leaves, so a settings argument
    // changed mid-session never reaches the engine.
    val engine = remember { BreathingAudioEngine(context) }
    DisposableEffect(engine) {
        engine.updateSettings(settings)
        onDispose { engine.release() }
    }
    var phase by remember { mutableStateOf(BreathingPhase.BREATHING) }
    var round by remember { mutableIntStateOf(1) }
    var count by remember { mutableIntStateOf(0) }
    var inhale by remember { mutableStateOf(true) }
    var paused by remember { mutableStateOf(false) }
    // Set by the Вдохнуть button, read by runBreathingRounds through its retentionEnded lambda,
    // and cleared by report whenever the phase changes.
    var retentionEnded by remember { mutableStateOf(false) }
    // The whole session is this one coroutine, keyed on Unit and using the settings of the first
    // composition. Leaving the screen cancels it inside a delay, so onFinish is never called for
    // an abandoned session.
    LaunchedEffect(Unit) {
        // These are wall-clock times, so totalSeconds includes paused time: 90 s of rounds with 30
        // s paused gives 120.
        val startedAt = System.currentTimeMillis()
        // report updates phase, round and count together and clears retentionEnded on any phase
        // change. pulse sets inhale, which picks the title, and passes the same flag to the
        // engine.
        val held = runBreathingRounds(
            settings = settings,
            wait = { millis ->
                var left = millis
                while (left > 0) {
                    // wait polls in 100 ms steps and counts only steps taken while not paused, so
                    // wait(1500) needs 15 unpaused steps and a pause takes hold within 100 ms.
                    // Breath, retention and recovery counters all freeze alike.
                    delay(100)
                    if (!paused) left -= 100
                }
            },
            retentionEnded = { retentionEnded },
            report = { p, r, c ->
                if (p != phase) retentionEnded = false
                phase = p
                round = r
                count = c
                engine.onPhaseChanged(p)
            },
            pulse = { inhale = it; engine.onBreathingPulse(it) },
        )
        val endedAt = System.currentTimeMillis()
        // bestRetentionSeconds is the largest hold, or 0 when held is empty because rounds is 0 or
        // less; retentionSeconds keeps every hold in round order.
        onFinish(
            BreathingSessionSummary(
                startedAtEpochMillis = startedAt, endedAtEpochMillis = endedAt, presetName = settings.presetName,
                totalSeconds = ((endedAt - startedAt) / 1000).toInt(), rounds = settings.rounds, breathsPerRound = settings.breathsPerRound,
                bestRetentionSeconds = held.maxOrNull() ?: 0, retentionSeconds = held,
            )
        )
    }
    Column(
        Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PeldeNexTopBar("Раунд $round из ${settings.rounds}", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        // runBreathingRounds never reports PAUSED, so a pause shows through the paused flag in the
        // title instead. PAUSED and COMPLETE share the Готово text.
        val (title, detail) = when (phase) {
            // For example, breath 12 of 30 during the exhale shows Выдох as the title and Вдох 12
            // из 30 as the detail.
            BreathingPhase.BREATHING -> (if (inhale) "Вдох" else "Выдох") to "Вдох $count из ${settings.breathsPerRound}"
            // to binds looser than +, so the suffix joins the detail string. FREE shows 42 с,
            // while TARGET and SOFT_GUIDE show 42 с из 60 for a target of 60.
            BreathingPhase.RETENTION -> "Задержка на выдохе" to "$count с" + when (settings.retentionMode) {
                BreathingRetentionMode.FREE -> ""
                else -> " из ${settings.targetRetentionSeconds}"
            }
            BreathingPhase.RECOVERY_HOLD -> "Глубокий вдох и задержка" to "$count из ${settings.recoveryHoldSeconds} с"
            BreathingPhase.PAUSED, BreathingPhase.COMPLETE -> "Готово" to ""
        }
        Text(if (paused) "Пауза" else title, color = PeldeNexAccent, style = MaterialTheme.typography.headlineMedium)
        Text(detail, color = PeldeNexOnSurface)
        // Offered only during RETENTION. The flag is read once the current second ends, so the
        // hold stops up to a second later and that second still counts.
        if (phase == BreathingPhase.RETENTION) PeldeNexPrimaryButton("Вдохнуть", Modifier.fillMaxWidth()) { retentionEnded = true }
        PeldeNexSecondaryButton(if (paused) "Продолжить" else "Пауза", Modifier.fillMaxWidth()) {
            // Pausing only flips the flag that wait reads. The engine is told PAUSED, and on
            // resume it gets the current phase back, since no report arrives until the pending
            // wait finishes.
            paused = !paused
            engine.onPhaseChanged(if (paused) BreathingPhase.PAUSED else phase)
        }
    }
}

/**
 * Day, month, year and 24-hour time, applied in the device's default time zone by SessionSummary.
 */
private val HistoryTime: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
private fun SessionSummary(s: BreathingSessionSummary) {
    Text(Instant.ofEpochMilli(s.startedAtEpochMillis).atZone(ZoneId.systemDefault()).format(HistoryTime), color = PeldeNexMuted)
    // Holds [45, 60, 72] render as Задержки: 45 с, 60 с, 72 с; an empty list leaves just the
    // label.
    Text("Задержки: " + s.retentionSeconds.joinToString(", ") { "$it с" }, color = PeldeNexOnSurface)
    Text("Лучшая: ${s.bestRetentionSeconds} с · всего ${s.totalSeconds} с", color = PeldeNexOnSurface)
}

@Composable
fun BreathingResultScreen(result: BreathingSessionSummary?, error: String?, onHome: () -> Unit, onHistory: () -> Unit) {
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PeldeNexTopBar("Сессия завершена", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onHome)
        // With no result, only the error and the buttons remain.
        result?.let { PeldeNexSectionCard { SessionSummary(it) } }
        PeldeNexError(error)
        PeldeNexPrimaryButton("История", Modifier.fillMaxWidth(), onClick = onHistory)
        // The top bar's back arrow and Готово both lead to onHome.
        PeldeNexGhostButton("Готово", onClick = onHome)
    }
}

@Composable
fun BreathingHistoryScreen(history: List<BreathingSessionSummary>, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PeldeNexTopBar("История дыхания", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        // history is shown in the order given, one card per summary, with the placeholder only
        // when the list is empty.
        if (history.isEmpty()) Text("Сессий пока нет", color = PeldeNexMuted)
        history.forEach { PeldeNexSectionCard(modifier = Modifier.fillMaxWidth()) { SessionSummary(it) } }
    }
}
