/*
 * Compose screens for trackers that count time from a start moment: a list, a create-or-edit form,
 * a detail view with a live counter and event history, and a confirm screen for actions.
 * trackerBreakdown turns two epoch-millisecond moments into calendar parts and plain totals, and
 * breakdownLabel renders one counter mode from them. The list always shows days, while the detail
 * screen lets the user switch mode and refreshes its clock every 30 seconds. Every screen reports
 * through callbacks, so the caller owns status changes, events and storage. Dates use DateFormat
 * from the planner screens and the system time zone.
 */
package com.peldenex.app.features.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldenex.app.TrackerEventType
import com.peldenex.app.TrackerItem
import com.peldenex.app.TrackerStatus
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.components.PeldeNexSecondaryButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * The colour choices offered in the editor, as strings that ColorDot parses.
 */
private val TrackerColors = listOf("#7A8FFF", "#2AE0C5", "#FFD369", "#FF7A7A")

/** The time from one moment to another in calendar parts (years to minutes) and in plain totals. */
internal fun trackerBreakdown(fromMillis: Long, toMillis: Long, zone: ZoneId = ZoneId.systemDefault()): TrackerBreakdown {
    // The end is the later of the two moments, so when toMillis is before fromMillis every part
    // comes out 0, just as the totals are clamped to 0 below.
    val end = Instant.ofEpochMilli(maxOf(fromMillis, toMillis)).atZone(zone).toLocalDateTime()
    var cursor = Instant.ofEpochMilli(fromMillis).atZone(zone).toLocalDateTime()
    // Each unit counts whole steps from the cursor, and the cursor is then moved forward by that
    // many, so the next unit only measures what is left. For example, 10 Jan 09:00 to 12 Mar 11:30
    // in the same year gives 0 years and 2 months (cursor at 10 Mar 09:00), then 2 days, 2 hours
    // and 30 minutes. These parts follow local wall-clock time, while the totals follow elapsed
    // milliseconds.
    val years = ChronoUnit.YEARS.between(cursor, end).also { cursor = cursor.plusYears(it) }
    val months = ChronoUnit.MONTHS.between(cursor, end).also { cursor = cursor.plusMonths(it) }
    val days = ChronoUnit.DAYS.between(cursor, end).also { cursor = cursor.plusDays(it) }
    val hours = ChronoUnit.HOURS.between(cursor, end).also { cursor = cursor.plusHours(it) }
    val minutes = ChronoUnit.MINUTES.between(cursor, end)
    // Totals are floored from raw milliseconds: 90 minutes gives totalHours 1 and totalDays 0,
    // using 1440 minutes per day.
    val totalMinutes = maxOf(0L, toMillis - fromMillis) / 60_000
    return TrackerBreakdown(years, months, days, hours, minutes, totalMinutes / 1440, totalMinutes / 60, totalMinutes)
}

/**
 * HUMAN mode lists only the non-zero parts, largest first. For example, 2 months, 0 days, 3 hours
 * and 5 minutes reads "2 мес. 3 ч. 5 мин.". Seconds are never counted, so anything under one
 * minute shows as "0 мин.".
 */
internal fun breakdownLabel(b: TrackerBreakdown, mode: TrackerCounterMode): String = when (mode) {
    TrackerCounterMode.HUMAN -> listOf(b.years to "г.", b.months to "мес.", b.days to "дн.", b.hours to "ч.", b.minutes to "мин.")
        .filter { it.first > 0 }.joinToString(" ") { "${it.first} ${it.second}" }.ifEmpty { "0 мин." }
    TrackerCounterMode.DAYS -> "${b.totalDays} дн."
    TrackerCounterMode.HOURS -> "${b.totalHours} ч."
}

/**
 * The date of the moment in the system time zone; the time of day is dropped.
 */
private fun dateLabel(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().format(DateFormat)

/**
 * An exhaustive when with no else, so a new event type will not compile until it has a label.
 */
private fun eventLabel(type: TrackerEventType) = when (type) {
    TrackerEventType.START -> "Старт"
    TrackerEventType.NOTE -> "Заметка"
    TrackerEventType.RESTART -> "Перезапуск"
    TrackerEventType.COMPLETED -> "Завершён"
    TrackerEventType.ARCHIVED -> "В архиве"
    TrackerEventType.RESTORED -> "Восстановлен"
}

@Composable
private fun ColorDot(hex: String) {
    // If parseColor throws on a string it cannot read, runCatching falls back to the muted theme
    // colour, so a bad colorHex still draws a dot.
    Box(Modifier.size(14.dp).background(runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(PeldeNexMuted), CircleShape))
}

/** Active or completed trackers, and the way to the archive. */
@Composable
fun TrackerListScreen(trackers: List<TrackerItem>, archive: Boolean, onCreate: () -> Unit, onOpen: (String) -> Unit, onRestore: (String) -> Unit, onArchive: () -> Unit, onBack: () -> Unit) {
    // The folder choice only applies when archive is false; in archive mode only archived trackers
    // are shown, whatever the folder.
    var folder by remember { mutableStateOf(TrackerFolder.ACTIVE) }
    val status = when {
        archive -> TrackerStatus.ARCHIVED
        folder == TrackerFolder.ACTIVE -> TrackerStatus.ACTIVE
        else -> TrackerStatus.COMPLETED
    }
    // Read once per composition, so the counters in this list do not tick on their own and only
    // change when the screen recomposes.
    val now = System.currentTimeMillis()
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PeldeNexTopBar(if (archive) "Архив трекеров" else "Трекеры", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        if (!archive) {
            PeldeNexPrimaryButton("Новый трекер", Modifier.fillMaxWidth(), onClick = onCreate)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(folder == TrackerFolder.ACTIVE, { folder = TrackerFolder.ACTIVE }, { Text("Активные") })
                FilterChip(folder == TrackerFolder.COMPLETED, { folder = TrackerFolder.COMPLETED }, { Text("Завершённые") })
                // Never shown as selected; it only calls onArchive, and the caller opens the
                // archive screen.
                FilterChip(false, onArchive, { Text("Архив") })
            }
        }
        // Shows only trackers whose status exactly matches the chosen one.
        val shown = trackers.filter { it.status == status }
        if (shown.isEmpty()) Text("Пусто", color = PeldeNexMuted)
        shown.forEach { t ->
            Row(Modifier.fillMaxWidth().clickable { onOpen(t.id) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ColorDot(t.colorHex)
                Text(t.title, Modifier.weight(1f), color = PeldeNexOnSurface)
                if (archive) {
                    PeldeNexGhostButton("Восстановить") { onRestore(t.id) }
                } else {
                    // A completed tracker counts up to its completion time, so its count stays
                    // fixed; an open one counts to now, in whole days.
                    Text(breakdownLabel(trackerBreakdown(t.startedAtEpochMillis, t.completedAtEpochMillis ?: now), TrackerCounterMode.DAYS), color = PeldeNexMuted)
                }
            }
        }
    }
}

/** Creates a tracker or edits the one given; a new one also takes a note on its start. */
@Composable
fun TrackerEditorScreen(mode: TrackerEditorMode, tracker: TrackerItem?, onSave: (TrackerItem) -> Unit, onBack: () -> Unit) {
    // With no tracker given, the default TrackerItem() is the base. Save copies it, so id, status
    // and events are kept.
    val base = tracker ?: TrackerItem()
    var title by remember { mutableStateOf(base.title) }
    // The start is edited as a date only, so the time of day of an existing start is not visible
    // in the field.
    var start by remember { mutableStateOf(dateLabel(base.startedAtEpochMillis)) }
    var meaning by remember { mutableStateOf(base.meaning) }
    var color by remember { mutableStateOf(base.colorHex) }
    var startNote by remember { mutableStateOf(base.startNote) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PeldeNexTopBar(if (mode == TrackerEditorMode.CREATE) "Новый трекер" else "Изменить трекер", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        PeldeNexTextField(title, { title = it }, "Название", Modifier.fillMaxWidth())
        PeldeNexTextField(start, { start = it }, "Дата начала (ДД.ММ.ГГГГ)", Modifier.fillMaxWidth())
        PeldeNexTextField(meaning, { meaning = it }, "Зачем это важно", Modifier.fillMaxWidth(), singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // If the saved colour is not one of the four, no chip is selected, but that colour is
            // still saved until a chip is tapped.
            TrackerColors.forEach { hex -> FilterChip(color == hex, { color = hex }, { ColorDot(hex) }) }
        }
        // The start note field only appears when creating a tracker; when editing, the existing
        // startNote is still saved back trimmed.
        if (mode == TrackerEditorMode.CREATE) PeldeNexTextField(startNote, { startNote = it }, "Заметка о старте", Modifier.fillMaxWidth(), singleLine = false)
        PeldeNexError(error)
        PeldeNexPrimaryButton("Сохранить", Modifier.fillMaxWidth()) {
            // Parsing failure becomes null through runCatching and is then reported as a date
            // error.
            val day = runCatching { LocalDate.parse(start.trim(), DateFormat) }.getOrNull()
            error = when {
                title.isBlank() -> "Введите название трекера"
                day == null -> "Дата в формате ДД.ММ.ГГГГ"
                else -> null
            }
            if (error == null && day != null) {
                // The same day keeps its time of start; another day starts at its midnight.
                val startedAt = if (dateLabel(base.startedAtEpochMillis) == start.trim()) base.startedAtEpochMillis
                else day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // Meaning and start note are trimmed before saving, and the title is saved as
                // typed.
                onSave(base.copy(title = title, startedAtEpochMillis = startedAt, meaning = meaning.trim(), colorHex = color, startNote = startNote.trim()))
            }
        }
    }
}

/** The time since the start in the chosen counter, the tracker's events, and what can be done next. */
@Composable
fun TrackerDetailScreen(
    tracker: TrackerItem,
    onEdit: () -> Unit,
    onRestart: () -> Unit,
    onComplete: () -> Unit,
    onArchive: () -> Unit,
    onAddNote: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The counter mode starts as HUMAN each time the screen enters composition.
    var mode by remember { mutableStateOf(TrackerCounterMode.HUMAN) }
    var note by remember { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the tracker id, so the loop restarts for a different tracker and is cancelled when
    // the screen leaves composition. Because it updates every 30 seconds, the minute count can lag
    // by up to 30 seconds.
    LaunchedEffect(tracker.id) {
        while (true) {
            delay(30_000)
            now = System.currentTimeMillis()
        }
    }
    // A completed tracker counts up to its completion time, so the counter stops even though the
    // timer keeps running.
    val until = tracker.completedAtEpochMillis ?: now
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PeldeNexTopBar(tracker.title, "с ${dateLabel(tracker.startedAtEpochMillis)}", Icons.Filled.ArrowBack, onBack)
        PeldeNexSectionCard {
            Text(breakdownLabel(trackerBreakdown(tracker.startedAtEpochMillis, until), mode), color = PeldeNexOnSurface, style = MaterialTheme.typography.headlineSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(TrackerCounterMode.HUMAN to "Полностью", TrackerCounterMode.DAYS to "Дни", TrackerCounterMode.HOURS to "Часы").forEach { (m, label) ->
                    FilterChip(mode == m, { mode = m }, { Text(label) })
                }
            }
            if (tracker.meaning.isNotBlank()) Text(tracker.meaning, color = PeldeNexMuted)
        }
        // Restart and complete are offered only for an active tracker, and archiving is offered
        // for any tracker that is not already archived.
        if (tracker.status == TrackerStatus.ACTIVE) {
            PeldeNexPrimaryButton("Перезапустить", Modifier.fillMaxWidth(), onClick = onRestart)
            PeldeNexSecondaryButton("Завершить", Modifier.fillMaxWidth(), onClick = onComplete)
        }
        if (tracker.status != TrackerStatus.ARCHIVED) PeldeNexSecondaryButton("В архив", Modifier.fillMaxWidth(), onClick = onArchive)
        PeldeNexGhostButton("Изменить", onClick = onEdit)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PeldeNexTextField(note, { note = it }, "Заметка", Modifier.weight(1f))
            // Sends the note text exactly as typed, even when blank, and then clears the field.
            PeldeNexSecondaryButton("Добавить") { onAddNote(note); note = "" }
        }
        // Events are shown newest first; sortedByDescending is stable, so events with the same
        // timestamp keep their list order.
        tracker.events.sortedByDescending { it.createdAtEpochMillis }.forEach { e ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text("${eventLabel(e.type)} · ${dateLabel(e.createdAtEpochMillis)}", color = PeldeNexOnSurface)
                // Only events that carry an earlier start moment show this extra line.
                e.fromStartedAtEpochMillis?.let { Text("Прежний старт: ${dateLabel(it)}", color = PeldeNexMuted) }
                if (e.note.isNotBlank()) Text(e.note, color = PeldeNexMuted)
            }
        }
    }
}

/** Confirms a restart or a completion, with an optional note that goes into its event. */
@Composable
fun TrackerActionScreen(title: String, action: String, onConfirm: (String) -> Unit, onBack: () -> Unit) {
    // The note starts empty each time this screen enters composition.
    var note by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PeldeNexTopBar(title, navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        PeldeNexTextField(note, { note = it }, "Заметка", Modifier.fillMaxWidth(), singleLine = false)
        // The note is passed untrimmed and may be empty; the caller decides which action it
        // confirms.
        PeldeNexPrimaryButton(action, Modifier.fillMaxWidth()) { onConfirm(note) }
    }
}
