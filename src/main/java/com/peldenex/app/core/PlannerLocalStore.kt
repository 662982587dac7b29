/*
 * Keeps each user's planner task list as one JSON string in the shared preferences DataStore,
 * under a key built from the user id. A load reads a single snapshot and returns null both when
 * nothing is stored and when the stored text fails to decode, so callers cannot tell the two cases
 * apart.
 */
package com.peldenex.app.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.peldenex.app.PlannerTaskItem
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PlannerLocalStore(private val context: Context) {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private fun tasksKey(userId: String) = stringPreferencesKey("planner_tasks_$userId")

    suspend fun loadTasks(userId: String): List<PlannerTaskItem>? {
        val prefs = context.peldenexDataStore.data.first()
        val raw = prefs[tasksKey(userId)] ?: return null
        return try {
            json.decodeFromString(
                ListSerializer(PlannerTaskItem.serializer()),
                raw,
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun saveTasks(userId: String, tasks: List<PlannerTaskItem>) {
        val raw = json.encodeToString(
            ListSerializer(PlannerTaskItem.serializer()),
            tasks,
        )
        // Replaces the user's whole stored list in one edit; nothing is merged with what was saved
        // before.
        context.peldenexDataStore.edit { prefs ->
            prefs[tasksKey(userId)] = raw
        }
    }
}
