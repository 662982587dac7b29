/*
 * Signs a user in before the activity starts by writing a server-issued token and the account's
 * user record into TokenStore. It also lets tests act as another user over plain HTTP: callAs
 * sends one request with that user's bearer token to the server's baseUrl and returns the raw
 * response body.
 */
package com.peldenex.app

import androidx.test.core.app.ApplicationProvider
import com.peldenex.app.core.TokenStore
import com.peldenex.app.data.UserDto
import com.peldenex.stub.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource

/** username is signed in on this device before the activity starts. */
class SignedInRule(private val stub: StubServerRule, private val username: String) : ExternalResource() {
    override fun before() = runBlocking {
        val tokens = TokenStore(ApplicationProvider.getApplicationContext())
        val account = stub.server.account(username)
        tokens.saveToken(stub.server.tokenFor(username, "Этот телефон"))
        tokens.saveUser(UserDto(account.id, username, account.email))
    }
}

/** Another device of username calls the server, as a second member of a chat would. */
fun StubServer.callAs(username: String, method: String, path: String, json: String? = null): String {
    // A missing json becomes an empty object; a GET gets no body, because OkHttp rejects a request
    // body on GET.
    val body = (json ?: "{}").toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url(baseUrl + path).header("Authorization", "Bearer ${tokenFor(username)}")
        .method(method, if (method == "GET") null else body).build()
    // use closes the response after it is read; body!! throws if the response has no body.
    return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
}
