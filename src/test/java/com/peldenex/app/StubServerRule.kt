/*
 * Keeps one StubServer for every test in the process and gives each test a fresh seed and empty
 * app preferences.
 */
package com.peldenex.app

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.peldenex.app.core.peldenexDataStore
import com.peldenex.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the server stand-in once (the app reads its address from peldenex.baseUrl when ApiConfig
 * loads), reloads its seed and empties the app's stored data before each test.
 */
class StubServerRule : ExternalResource() {
    val server: StubServer get() = shared

    /**
     * Runs before each test, so no session or data carries over from an earlier one.
     */
    override fun before() {
        shared.reset()
        runBlocking { ApplicationProvider.getApplicationContext<android.content.Context>().peldenexDataStore.edit { it.clear() } }
    }

    companion object {
        /**
         * The system property is set in the same lazy block, so the first access to the server
         * from any rule also fixes the base URL.
         */
        val shared: StubServer by lazy {
            StubServer().start().also { System.setProperty("peldenex.baseUrl", it.baseUrl) }
        }
    }
}
