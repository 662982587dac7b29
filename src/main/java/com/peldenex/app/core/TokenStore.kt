/*
 * Keeps the sign-in token and the signed-in user in the app's preferences DataStore, with the user
 * stored as a JSON string. Both values are read as flows that emit again whenever the store
 * changes, and are written or removed through suspend edits.
 */
package com.peldenex.app.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.peldenex.app.data.UserDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class TokenStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("auth_token")
    private val userKey = stringPreferencesKey("auth_user")
    /**
     * Unknown fields in stored JSON are skipped on decode, and null fields are left out on encode.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Emits null until a token is saved and again after clearToken.
     */
    val tokenFlow: Flow<String?> = context.peldenexDataStore.data.map { it[tokenKey] }
    val userFlow: Flow<UserDto?> = context.peldenexDataStore.data.map {
        val raw = it[userKey] ?: return@map null
        // A stored user that no longer parses is treated as absent
        try {
            json.decodeFromString(UserDto.serializer(), raw)
        } catch (_: Exception) {
            null
        }
    }

    suspend fun saveToken(token: String) {
        context.peldenexDataStore.edit { it[tokenKey] = token }
    }

    suspend fun saveUser(user: UserDto) {
        val raw = json.encodeToString(UserDto.serializer(), user)
        context.peldenexDataStore.edit { it[userKey] = raw }
    }

    /**
     * Removes the user as well as the token, inside one edit so both disappear together.
     */
    suspend fun clearToken() {
        context.peldenexDataStore.edit {
            it.remove(tokenKey)
            it.remove(userKey)
        }
    }
}
