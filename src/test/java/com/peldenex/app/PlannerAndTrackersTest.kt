/*
 * Covers the planner and the trackers, whose data goes into PlannerLocalStore and
 * TrackerLocalStore. UI tests work the drawer screens and then poll those stores, which are read
 * afresh on each access with runBlocking. Rule tests call AppViewModel directly to check that
 * blank titles are rejected and that timestamps are set. trackerBreakdown is also checked as a
 * pure function on fixed UTC instants.
 */
package com.peldenex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.peldenex.app.core.PlannerLocalStore
import com.peldenex.app.core.TrackerLocalStore
import com.peldenex.app.features.tools.TrackerEditorMode
import com.peldenex.app.features.tools.trackerBreakdown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneOffset
import java.time.ZonedDateTime

/** anna is signed in; the planner and the trackers keep their data on this device. */
@RunWith(RobolectricTestRunner::class)
class PlannerAndTrackersTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val signedIn = SignedInRule(stub, "anna")

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val annaId get() = stub.server.account("anna").id
    /**
     * Loads the signed-in account's saved tasks on every read, blocking the test thread; a null
     * from the store becomes an empty list.
     */
    private val savedTasks get() = runBlocking { PlannerLocalStore(ApplicationProvider.getApplicationContext()).loadTasks(annaId) }.orEmpty()
    private val savedTrackers get() = runBlocking { TrackerLocalStore(ApplicationProvider.getApplicationContext()).loadTrackers(annaId) }.orEmpty()

    private fun drawer(item: String) {
        ui.waitFor("Чаты")
        ui.tap("Меню")
        ui.tap(item)
    }

    @Test
    fun aTaskIsCreatedTickedCompletedAndDeleted() {
        drawer("Календарь и задачи")
        ui.tap("Новая задача")
        ui.type("Название", "Купить продукты")
        ui.type("Начало (ЧЧ:ММ)", "10:30")
        ui.tap("Высокий")
        ui.type("Подзадача", "Молоко")
        ui.tap("Добавить")
        ui.tap("Сохранить")
        ui.waitFor("Высокий приоритет")
        ui.tap("Молоко")
        ui.tap("Выполнено")
        // Waits until the single stored task and its one subtask are both completed, so both taps
        // have reached storage.
        ui.until { savedTasks.singleOrNull()?.let { it.isCompleted && it.subtasks.single().isCompleted } == true }
        // The start time typed as 10:30 is stored as minutes since midnight: 10 * 60 + 30 = 630.
        assertEquals(10 * 60 + 30, savedTasks.single().startMinutes)
        ui.tap("Назад")
        ui.waitFor("Купить продукты")
        ui.tap("Купить продукты")
        ui.tap("Удалить задачу")
        ui.waitFor("Задач пока нет")
        ui.until { savedTasks.isEmpty() }
    }

    @Test
    fun plannerRules() {
        ui.waitFor("Чаты")
        val vm = vm
        // A title made only of spaces is not saved.
        vm.savePlannerTask(PlannerTaskItem(title = "  "))
        assertTrue(vm.uiState.value.plannerState.tasks.isEmpty())
        // An updatedAtEpochMillis of 0 passed in is replaced on save by a timestamp above zero.
        vm.savePlannerTask(PlannerTaskItem(title = "Отчёт", updatedAtEpochMillis = 0))
        val saved = vm.uiState.value.plannerState.tasks.single()
        assertTrue(saved.updatedAtEpochMillis > 0)
        // changePlannerTask also replaces the 0 with a value no earlier than the saved timestamp.
        vm.changePlannerTask(saved.id) { it.copy(note = "к пятнице", updatedAtEpochMillis = 0) }
        assertTrue(vm.uiState.value.plannerState.tasks.single().updatedAtEpochMillis >= saved.updatedAtEpochMillis)
    }

    @Test
    fun aTrackerIsRestartedCompletedArchivedAndRestored() {
        drawer("Инструменты")
        ui.tap("Трекеры")
        ui.tap("Новый трекер")
        ui.type("Название", "Без сахара")
        ui.type("Дата начала (ДД.ММ.ГГГГ)", "01.12.2026")
        ui.type("Заметка о старте", "с понедельника")
        ui.tap("Сохранить")
        ui.waitFor("с 01.12.2026")
        ui.tap("Перезапустить")
        // The second tap, with last = true, hits the later node that carries the same label.
        ui.tap("Перезапустить", last = true)
        ui.tap("Завершить")
        ui.tap("Завершить", last = true)
        ui.tap("В архив")
        ui.waitFor("Новый трекер")
        assertTrue(!ui.shows("Без сахара"))
        ui.tap("Архив")
        ui.tap("Восстановить")
        // Five events arrive in the order START, RESTART, COMPLETED, ARCHIVED, RESTORED. Restoring
        // brings back the COMPLETED status, and the start note stays on the first event.
        ui.until { savedTrackers.singleOrNull()?.events?.size == 5 }
        val tracker = savedTrackers.single()
        assertEquals(listOf("START", "RESTART", "COMPLETED", "ARCHIVED", "RESTORED"), tracker.events.map { it.type.name })
        assertEquals(TrackerStatus.COMPLETED, tracker.status)
        assertEquals("с понедельника", tracker.events.first().note)
    }

    @Test
    fun trackerRules() {
        // The two instants are 1 year, 2 months, 2 days, 2 hours and 30 minutes apart. Their first
        // year spans a leap February, so the day total is 366 + 59 + 2 = 427. totalMinutes is the
        // raw difference divided by 60 000.
        val from = ZonedDateTime.of(2024, 1, 15, 8, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()
        val to = ZonedDateTime.of(2025, 3, 17, 10, 30, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()
        val b = trackerBreakdown(from, to, ZoneOffset.UTC)
        assertEquals(listOf(1L, 2L, 2L, 2L, 30L), listOf(b.years, b.months, b.days, b.hours, b.minutes))
        assertEquals((to - from) / 60_000, b.totalMinutes)
        assertEquals(427L, b.totalDays)

        ui.waitFor("Чаты")
        val vm = vm
        // A blank title is rejected in CREATE mode.
        vm.saveTracker(TrackerEditorMode.CREATE, TrackerItem(title = " "))
        assertTrue(vm.uiState.value.trackers.isEmpty())
        vm.saveTracker(TrackerEditorMode.CREATE, TrackerItem(title = "Спорт", startedAtEpochMillis = from))
        val id = vm.uiState.value.trackers.single().id
        // An empty restart note is accepted; the RESTART event records the old start and the
        // tracker's new start.
        vm.restartTracker(id, "")
        val restart = vm.uiState.value.trackers.single().events.last()
        assertEquals(from, restart.fromStartedAtEpochMillis)
        assertEquals(vm.uiState.value.trackers.single().startedAtEpochMillis, restart.toStartedAtEpochMillis)
    }
}
