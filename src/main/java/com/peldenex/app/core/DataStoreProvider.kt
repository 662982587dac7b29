package com.peldenex.app.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Единственный экземпляр DataStore на процесс
val Context.peldenexDataStore: DataStore<Preferences> by preferencesDataStore(name = "peldenex")
