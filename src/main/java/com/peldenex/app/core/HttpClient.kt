/*
 * Builds a Retrofit instance whose OkHttp client adds a bearer token to requests, logs them and
 * decodes JSON bodies leniently. The token provider is called for every request, so a token that
 * changes after create returns is used without rebuilding the client.
 */
package com.peldenex.app.core

import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

object HttpClient {
    /**
     * Unknown response fields are skipped instead of failing decoding, and null properties are
     * left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun create(tokenProvider: () -> String?): Retrofit {
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder()
            val token = tokenProvider()
            // A null or blank token sends the request with no Authorization header at all.
            if (!token.isNullOrBlank()) {
                request.addHeader("Authorization", "Bearer $token")
            }
            chain.proceed(request.build())
        }

        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(ApiConfig.DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(ApiConfig.DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }
}
