/*
 * Stores each user's chat folders, chat preferences, chat list and per-chat message lists as JSON
 * strings in the shared peldenexDataStore preferences store. Saving encodes the value with
 * kotlinx.serialization and writes it under a key built from the user id, plus the chat id for
 * messages. Loading reads one snapshot of the store and decodes the value back. A load returns
 * null both when nothing was saved and when the stored JSON fails to decode.
 */
package com.peldenex.app.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.peldenex.app.ChatFolder
import com.peldenex.app.ChatPrefs
import com.peldenex.app.data.ChatDto
import com.peldenex.app.data.MessageDto
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ChatLocalStore(private val context: Context) {
    /**
     * ignoreUnknownKeys lets stored JSON that has fields the current classes lack still decode.
     * explicitNulls = false leaves null properties out when encoding and reads missing nullable
     * ones as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private fun foldersKey(userId: String) = stringPreferencesKey("chat_folders_$userId")
    private fun prefsKey(userId: String) = stringPreferencesKey("chat_prefs_$userId")
    private fun chatsKey(userId: String) = stringPreferencesKey("chat_items_$userId")
    /**
     * Each kind of data has its own key per user, and each chat its own messages key, so saving
     * one chat's messages rewrites only that entry.
     */
    private fun messagesKey(userId: String, chatId: String) = stringPreferencesKey("chat_messages_${userId}_$chatId")

    suspend fun loadFolders(userId: String): List<ChatFolder>? {
        // first() reads the current snapshot once instead of following later changes.
        val prefs = context.peldenexDataStore.data.first()
        val raw = prefs[foldersKey(userId)] ?: return null
        return try { json.decodeFromString(ListSerializer(ChatFolder.serializer()), raw) } catch (e: Exception) { null }
    }

    suspend fun saveFolders(userId: String, folders: List<ChatFolder>) {
        val raw = json.encodeToString(ListSerializer(ChatFolder.serializer()), folders)
        // edit replaces any earlier value under this key; an empty list is saved as "[]" and loads
        // back as empty, not null.
        context.peldenexDataStore.edit { it[foldersKey(userId)] = raw }
    }

    suspend fun loadPrefs(userId: String): ChatPrefs? {
        val prefs = context.peldenexDataStore.data.first()
        val raw = prefs[prefsKey(userId)] ?: return null
        return try { json.decodeFromString(ChatPrefs.serializer(), raw) } catch (e: Exception) { null }
    }

    suspend fun savePrefs(userId: String, prefs: ChatPrefs) {
        val raw = json.encodeToString(ChatPrefs.serializer(), prefs)
        context.peldenexDataStore.edit { it[prefsKey(userId)] = raw }
    }

    suspend fun loadChats(userId: String): List<ChatDto>? {
        val prefs = context.peldenexDataStore.data.first()
        val raw = prefs[chatsKey(userId)] ?: return null
        return try { json.decodeFromString(ListSerializer(ChatDto.serializer()), raw) } catch (e: Exception) { null }
    }

    suspend fun saveChats(userId: String, chats: List<ChatDto>) {
        val raw = json.encodeToString(ListSerializer(ChatDto.serializer()), chats)
        context.peldenexDataStore.edit { it[chatsKey(userId)] = raw }
    }

    suspend fun loadMessages(userId: String, chatId: String): List<MessageDto>? {
        val prefs = context.peldenexDataStore.data.first()
        val raw = prefs[messagesKey(userId, chatId)] ?: return null
        return try { json.decodeFromString(ListSerializer(MessageDto.serializer()), raw) } catch (e: Exception) { null }
    }

    suspend fun saveMessages(userId: String, chatId: String, messages: List<MessageDto>) {
        val raw = json.encodeToString(ListSerializer(MessageDto.serializer()), messages)
        context.peldenexDataStore.edit { it[messagesKey(userId, chatId)] = raw }
    }
}
