/*
 * Tests AuthRepository directly against the stub server, with no UI. The repository takes a lambda
 * that supplies the current token on every call. A test can change a local var, and later calls
 * pick up the new value.
 */
package com.peldenex.app

import com.peldenex.app.data.AuthRepository
import com.peldenex.stub.Seed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    @get:Rule
    val stub = StubServerRule()

    @Test
    fun startAndVerifyLoginGiveAToken() = runBlocking {
        var token: String? = null
        // The lambda reads token lazily. Assigning it after verification therefore authorizes me()
        // without building a new repository.
        val repo = AuthRepository { token }
        val start = repo.startLogin("anna", Seed.PASSWORD)
        val verified = repo.verifyLogin(start.challengeId, stub.server.mailbox.getValue("anna@peldenex.test"))
        assertFalse(verified.token.isBlank())
        assertEquals("anna", verified.user.username)
        token = verified.token
        assertEquals("anna", repo.me().user.username)
    }

    @Test
    fun wrongCodeGivesTheServersError() = runBlocking {
        val repo = AuthRepository { null }
        val start = repo.startLogin("anna", Seed.PASSWORD)
        // The cast fails the test if the call succeeds or throws anything other than an
        // HttpException.
        val error = runCatching { repo.verifyLogin(start.challengeId, "000000") }.exceptionOrNull() as HttpException
        assertEquals(400, error.code())
        // It checks that the server's own message reaches the caller through the error body.
        assertTrue(error.response()!!.errorBody()!!.string().contains("Неверный код"))
    }
}
