/*
 * Declares the account and sign-in HTTP endpoints as Retrofit suspend functions, so Retrofit
 * generates the implementation and callers await each call from a coroutine. The configured
 * converter encodes each @Body request object and decodes each response type. Because every return
 * type is the body itself rather than Response, a non-2xx status surfaces as an HttpException
 * instead of a returned value.
 */
package com.peldenex.app.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {
    /**
     * Paths begin with a slash, so Retrofit resolves them against the base URL's host and drops
     * any path the base URL has.
     */
    @GET("/api/auth/me")
    suspend fun me(): MeResponse

    /**
     * Registration is split into separate send-code, verify-code and complete requests, each with
     * its own request and response types.
     */
    @POST("/api/auth/register/send-code")
    suspend fun registerSendCode(@Body body: RegisterSendCodeRequest): RegisterSendCodeResponse

    @POST("/api/auth/register/verify-code")
    suspend fun registerVerify(@Body body: RegisterVerifyRequest): RegisterVerifyResponse

    @POST("/api/auth/register/complete")
    suspend fun registerComplete(@Body body: RegisterCompleteRequest): RegisterCompleteResponse

    /**
     * Login has start and verify requests, and resend is its own endpoint rather than a repeat of
     * start.
     */
    @POST("/api/auth/login/start")
    suspend fun loginStart(@Body body: LoginStartRequest): LoginStartResponse

    @POST("/api/auth/login/verify")
    suspend fun loginVerify(@Body body: LoginVerifyRequest): LoginVerifyResponse

    @POST("/api/auth/login/resend")
    suspend fun loginResend(@Body body: LoginResendRequest): LoginResendResponse

    /**
     * Email change sends and verifies codes for both the new and the current address, and
     * verifying the current one returns only BasicOkResponse.
     */
    @POST("/api/account/email/send-new-code")
    suspend fun emailSendNew(@Body body: EmailSendNewRequest): EmailSendNewResponse

    @POST("/api/account/email/send-current-code")
    suspend fun emailSendCurrent(@Body body: EmailSendCurrentRequest): EmailSendCurrentResponse

    @POST("/api/account/email/verify-new-code")
    suspend fun emailVerifyNew(@Body body: EmailVerifyNewRequest): EmailVerifyNewResponse

    @POST("/api/account/email/verify-current-code")
    suspend fun emailVerifyCurrent(@Body body: EmailVerifyCurrentRequest): BasicOkResponse

    @POST("/api/account/password/send-code")
    suspend fun accountPasswordSend(@Body body: PasswordSendRequest): PasswordSendResponse

    @POST("/api/account/password/verify-code")
    suspend fun accountPasswordVerify(@Body body: PasswordVerifyRequest): BasicOkResponse

    @POST("/api/account/password/complete")
    suspend fun accountPasswordComplete(@Body body: PasswordCompleteRequest): BasicOkResponse

    @POST("/api/auth/recovery/username/send-code")
    suspend fun recoveryUsernameSend(@Body body: RecoveryUsernameSendRequest): RecoveryUsernameSendResponse

    @POST("/api/auth/recovery/username/verify-code")
    suspend fun recoveryUsernameVerify(@Body body: RecoveryUsernameVerifyRequest): RecoveryUsernameVerifyResponse

    @POST("/api/auth/recovery/password/send-code")
    suspend fun recoveryPasswordSend(@Body body: RecoveryPasswordSendRequest): RecoveryPasswordSendResponse

    @POST("/api/auth/recovery/password/verify-code")
    suspend fun recoveryPasswordVerify(@Body body: RecoveryPasswordVerifyRequest): BasicOkResponse

    @POST("/api/auth/recovery/password/complete")
    suspend fun recoveryPasswordComplete(@Body body: RecoveryPasswordCompleteRequest): BasicOkResponse

    @GET("/api/account/devices")
    suspend fun accountDevices(): DevicesResponse

    @POST("/api/account/devices/logout-current")
    suspend fun logoutCurrent(): BasicOkResponse

    @POST("/api/account/devices/logout-others")
    suspend fun logoutOthers(): BasicOkResponse

    @POST("/api/auth/qr/start")
    suspend fun qrStart(): QrStartResponse

    /**
     * challengeId is appended as a URL-encoded query parameter, the only value this interface
     * passes outside a request body.
     */
    @GET("/api/auth/qr/status")
    suspend fun qrStatus(@Query("challengeId") challengeId: String): QrStatusResponse

    @POST("/api/auth/qr/approve")
    suspend fun qrApprove(@Body body: QrApproveRequest): BasicOkResponse

    @GET("/api/account/profile")
    suspend fun accountProfile(): AccountProfileResponse

    /**
     * Shares its path with accountProfile, so only the HTTP method, GET or POST, separates reading
     * the profile from saving it.
     */
    @POST("/api/account/profile")
    suspend fun saveAccountProfile(@Body body: SaveAccountProfileRequest): SaveAccountProfileResponse

    @POST("/api/account/push-token")
    suspend fun savePushToken(@Body body: SavePushTokenRequest): BasicOkResponse

    /**
     * Same path as savePushToken but sent as DELETE with no body, so clearing does not name a
     * token.
     */
    @DELETE("/api/account/push-token")
    suspend fun clearPushToken(): BasicOkResponse
}
