/*
 * Keeps each user's storage entries as one JSON string in the shared preferences DataStore, under
 * a key built from the user id. A load returns null both when nothing is saved and when the saved
 * text fails to decode, so a corrupt value looks the same as a missing one.
 */
package com.peldenex.app.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.peldenex.app.StorageEntry
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class StorageLocalStore(private val context: Context) {
    private val json = Json { 
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private fun entriesKey(userId: String) = stringPreferencesKey("storage_entries_$userId")

    suspend fun loadEntries(userId: String): List<StorageEntry>? {
        val prefs = context.peldenexDataStore.data.first()
        val raw = prefs[entriesKey(userId)] ?: return null
        return try {
            json.decodeFromString(
                ListSerializer(StorageEntry.serializer()),
                raw,
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun saveEntries(userId: String, entries: List<StorageEntry>) {
        val raw = json.encodeToString(
            ListSerializer(StorageEntry.serializer()),
            entries,
        )
        // Overwrites the user's whole list in one edit and leaves other keys untouched.
        context.peldenexDataStore.edit { prefs ->
            prefs[entriesKey(userId)] = raw
        }
    }
}
