/*
 * Three Compose screens for a dated task planner (a list grouped by day, a create-or-edit form,
 * and a detail view), plus helpers that format dates, priorities and clock times. The screens own
 * no task data: they show the PlannerTaskItem values passed in and report every action through
 * callbacks, so the caller saves, deletes and navigates. Days are held as epoch days and times as
 * minutes after midnight, converted with DateFormat, minutesLabel and parseMinutes. The form keeps
 * its fields as local text state, checks them only when Save is pressed, and hands back a copy of
 * the task with the parsed values.
 */
package com.peldenex.app.features.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenex.app.PlannerSubtask
import com.peldenex.app.PlannerTaskItem
import com.peldenex.app.PlannerTaskPriority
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
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Shared with the tracker screens for both display and parsing; each letter pair is a fixed
 * two-digit field, so a typed date must look like 05.03.2024, not 5.3.2024.
 */
internal val DateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * An exhaustive when with no else, so a new PlannerTaskPriority value will not compile until it
 * has a label here.
 */
internal fun priorityLabel(p: PlannerTaskPriority) = when (p) {
    PlannerTaskPriority.LOW -> "Низкий"
    PlannerTaskPriority.MEDIUM -> "Средний"
    PlannerTaskPriority.HIGH -> "Высокий"
}

/** "HH:MM" from minutes after midnight, and back; a malformed time gives null. */
internal fun minutesLabel(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

/**
 * Splits on ':' and accepts exactly two integer parts inside a 24-hour day. For example " 09:05 "
 * gives 9 * 60 + 5 = 545, which minutesLabel turns back into "09:05". Input such as "24:00", "7",
 * "07:30:00" or "08: 15" gives null.
 */
internal fun parseMinutes(text: String): Int? {
    val parts = text.trim().split(':')
    val h = parts.getOrNull(0)?.toIntOrNull() ?: return null
    val m = parts.getOrNull(1)?.toIntOrNull() ?: return null
    // The size check comes last, so extra parts such as "10:20:30" are rejected even though the
    // first two parts parsed.
    return if (parts.size == 2 && h in 0..23 && m in 0..59) h * 60 + m else null
}

/**
 * A list of all tasks, grouped under date headings; tapping a row passes that task's id to onOpen.
 */
@Composable
fun PlannerHomeScreen(tasks: List<PlannerTaskItem>, onOpenDrawer: () -> Unit, onCreate: () -> Unit, onOpen: (String) -> Unit) {
    // A scrolling Column, not a lazy list, so every task row is composed at once.
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PeldeNexTopBar(title = "Календарь и задачи", navigationContent = { IconButton(onClick = onOpenDrawer, content = drawerMenuIcon) })
        PeldeNexPrimaryButton("Новая задача", Modifier.fillMaxWidth(), onClick = onCreate)
        // The top bar and the New Task button stay visible even when the list is empty.
        if (tasks.isEmpty()) Text("Задач пока нет", color = PeldeNexMuted)
        // Sorts by day, then by start time, where a task with no start counts as -1 and so comes
        // first in its day. groupBy keeps the order in which keys first appear, so the date
        // headings also come out in ascending order.
        tasks.sortedWith(compareBy<PlannerTaskItem> { it.dateEpochDay }.thenBy { it.startMinutes ?: -1 }).groupBy { it.dateEpochDay }.forEach { (day, dayTasks) ->
            Text(LocalDate.ofEpochDay(day).format(DateFormat), color = PeldeNexAccent, style = MaterialTheme.typography.titleSmall)
            dayTasks.forEach { task ->
                Row(Modifier.fillMaxWidth().clickable { onOpen(task.id) }.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A check mark shows a done task and an open circle shows an open one; done
                    // titles are also drawn muted.
                    Text(if (task.isCompleted) "✓" else "○", color = PeldeNexAccent)
                    Text(task.title, Modifier.weight(1f), color = if (task.isCompleted) PeldeNexMuted else PeldeNexOnSurface)
                    // Only the start time is shown here; the end time appears on the detail
                    // screen.
                    task.startMinutes?.let { Text(minutesLabel(it), color = PeldeNexMuted) }
                    Text(priorityLabel(task.priority), color = PeldeNexMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Creates a task, or edits the one given. */
@Composable
fun PlannerEditScreen(task: PlannerTaskItem?, onSave: (PlannerTaskItem) -> Unit, onBack: () -> Unit) {
    // With no task given, the default PlannerTaskItem() is the base. Because Save copies this
    // base, fields the form does not edit, such as id and isCompleted, are kept.
    val base = task ?: PlannerTaskItem()
    // Every field is remembered without a key, so it is filled once from the first task passed in
    // and later changes to that task do not reach the form.
    var title by remember { mutableStateOf(base.title) }
    var date by remember { mutableStateOf(LocalDate.ofEpochDay(base.dateEpochDay).format(DateFormat)) }
    // A task with no start or end time shows an empty field, and an empty field is saved back as
    // null.
    var start by remember { mutableStateOf(base.startMinutes?.let(::minutesLabel).orEmpty()) }
    var end by remember { mutableStateOf(base.endMinutes?.let(::minutesLabel).orEmpty()) }
    var priority by remember { mutableStateOf(base.priority) }
    var categories by remember { mutableStateOf(base.categories.joinToString(", ")) }
    var note by remember { mutableStateOf(base.note) }
    // A snapshot list filled from the base, so adding or removing a subtask recomposes the form.
    // The task itself only changes when onSave gets a copy.
    val subtasks = remember { mutableStateListOf<PlannerSubtask>().apply { addAll(base.subtasks) } }
    var newSubtask by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PeldeNexTopBar(if (task == null) "Новая задача" else "Изменить задачу", navigationIcon = Icons.Filled.ArrowBack, onNavigationClick = onBack)
        PeldeNexTextField(title, { title = it }, "Название", Modifier.fillMaxWidth())
        PeldeNexTextField(date, { date = it }, "Дата (ДД.ММ.ГГГГ)", Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PeldeNexTextField(start, { start = it }, "Начало (ЧЧ:ММ)", Modifier.weight(1f))
            PeldeNexTextField(end, { end = it }, "Конец (ЧЧ:ММ)", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip for each priority, in enum declaration order; only the chip equal to the
            // current priority is selected.
            PlannerTaskPriority.entries.forEach { p -> FilterChip(selected = priority == p, onClick = { priority = p }, label = { Text(priorityLabel(p)) }) }
        }
        PeldeNexTextField(categories, { categories = it }, "Категории через запятую", Modifier.fillMaxWidth())
        PeldeNexTextField(note, { note = it }, "Заметка", Modifier.fillMaxWidth(), singleLine = false)
        subtasks.forEach { sub ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("• ${sub.title}", Modifier.weight(1f), color = PeldeNexOnSurface)
                // Removes this subtask from the form's list at once; the change is only kept if
                // Save follows.
                PeldeNexGhostButton("Убрать") { subtasks.remove(sub) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PeldeNexTextField(newSubtask, { newSubtask = it }, "Подзадача", Modifier.weight(1f))
            PeldeNexSecondaryButton("Добавить") {
                // Blank input adds nothing but still clears the field. Otherwise the trimmed text
                // becomes the title of a new PlannerSubtask with default values for its other
                // fields.
                if (newSubtask.isNotBlank()) subtasks += PlannerSubtask(title = newSubtask.trim())
                newSubtask = ""
            }
        }
        PeldeNexError(error)
        PeldeNexPrimaryButton("Сохранить", Modifier.fillMaxWidth()) {
            // A date that does not match DateFormat throws, and runCatching turns that into null,
            // which the error check below then reports.
            val day = runCatching { LocalDate.parse(date.trim(), DateFormat).toEpochDay() }.getOrNull()
            // An empty time field means no time, while a non-empty field that fails parseMinutes
            // gives null and is reported below.
            val startMinutes = start.takeIf { it.isNotBlank() }?.let(::parseMinutes)
            val endMinutes = end.takeIf { it.isNotBlank() }?.let(::parseMinutes)
            // The first failing check sets the only message shown. For example, a blank title
            // together with a bad date shows just the title message. A successful Save sets the
            // error back to null.
            error = when {
                title.isBlank() -> "Введите название задачи"
                day == null -> "Дата в формате ДД.ММ.ГГГГ"
                (start.isNotBlank() && startMinutes == null) || (end.isNotBlank() && endMinutes == null) -> "Время в формате ЧЧ:ММ"
                else -> null
            }
            // day != null is already implied when error is null, but the compiler needs it to
            // smart-cast day to Long for the copy.
            if (error == null && day != null) {
                // Categories are split on commas, trimmed, and empty entries dropped, so " work,
                // ,home " becomes ["work", "home"]. subtasks.toList() passes a plain copy rather
                // than the state list.
                onSave(
                    base.copy(
                        title = title, dateEpochDay = day, startMinutes = startMinutes, endMinutes = endMinutes, priority = priority,
                        categories = categories.split(',').map { it.trim() }.filter { it.isNotEmpty() }, note = note.trim(), subtasks = subtasks.toList(),
                    )
                )
            }
        }
    }
}

/**
 * A view of one task with no local state. Each button or row only calls its callback, and the
 * screen updates when the caller passes in a new task.
 */
@Composable
fun PlannerDetailScreen(
    task: PlannerTaskItem,
    onToggleSubtask: (String) -> Unit,
    onToggleDone: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The subtitle shows "done" for a finished task, and otherwise the priority label followed
        // by the word for priority.
        PeldeNexTopBar(task.title, if (task.isCompleted) "Выполнена" else priorityLabel(task.priority) + " приоритет", Icons.Filled.ArrowBack, onBack)
        PeldeNexSectionCard {
            // Joins whichever times are set with an en dash. Start 540 and end 630 give
            // "09:00–10:30", one time alone gives just that time, and neither gives an empty
            // string, so only the date is shown.
            val time = listOfNotNull(task.startMinutes, task.endMinutes).joinToString("–", transform = ::minutesLabel)
            Text(LocalDate.ofEpochDay(task.dateEpochDay).format(DateFormat) + if (time.isNotEmpty()) ", $time" else "", color = PeldeNexOnSurface)
            if (task.categories.isNotEmpty()) Text(task.categories.joinToString(", "), color = PeldeNexMuted)
            if (task.note.isNotBlank()) Text(task.note, color = PeldeNexOnSurface)
        }
        task.subtasks.forEach { sub ->
            Row(Modifier.fillMaxWidth().clickable { onToggleSubtask(sub.id) }, verticalAlignment = Alignment.CenterVertically) {
                // onCheckedChange is null, so the checkbox itself takes no input; the row's click
                // sends the subtask id to onToggleSubtask instead.
                Checkbox(checked = sub.isCompleted, onCheckedChange = null)
                Text(sub.title, color = PeldeNexOnSurface)
            }
        }
        // The same button completes an open task or reopens a finished one; its label follows
        // isCompleted.
        PeldeNexPrimaryButton(if (task.isCompleted) "Вернуть в работу" else "Выполнено", Modifier.fillMaxWidth(), onClick = onToggleDone)
        PeldeNexSecondaryButton("Изменить", Modifier.fillMaxWidth(), onClick = onEdit)
        PeldeNexGhostButton("Удалить задачу", onClick = onDelete)
    }
}
