/*
 * Persists each user's tracker list as one JSON string in the app's preferences DataStore, keyed
 * by user id. Saving replaces the whole stored list, and loading decodes it back.
 */
package com.peldenex.app.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.peldenex.app.TrackerItem
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class TrackerLocalStore(private val context: Context) {
    private val json = Json {
        // Extra fields in the stored JSON are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private fun trackersKey(userId: String) = stringPreferencesKey("life_trackers_$userId")

    suspend fun loadTrackers(userId: String): List<TrackerItem>? {
        val preferences = context.peldenexDataStore.data.first()
        // Null means nothing is stored for this user yet. A payload that fails to decode also
        // yields null below rather than throwing.
        val raw = preferences[trackersKey(userId)] ?: return null
        return try {
            json.decodeFromString(ListSerializer(TrackerItem.serializer()), raw)
        } catch (e: Exception) {
            null
        }
    }

    suspend fun saveTrackers(userId: String, trackers: List<TrackerItem>) {
        val raw = json.encodeToString(ListSerializer(TrackerItem.serializer()), trackers)
        context.peldenexDataStore.edit { preferences ->
            preferences[trackersKey(userId)] = raw
        }
    }
}
