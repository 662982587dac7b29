/*
 * Wraps authentication and account endpoints of AuthApi in one suspend method each, turning plain
 * arguments into request objects and returning the parsed responses unchanged. One AuthApi proxy
 * is built per repository through HttpClient.create, using the token supplier given at
 * construction. Registration steps are keyed by email, while login, recovery, QR approval,
 * password change and email change carry a challengeId through their later steps. Nothing here
 * catches errors, so any failure from a call reaches the coroutine caller.
 */
package com.peldenex.app.data

import com.peldenex.app.core.HttpClient

/**
 * The token supplier is used only to build the HTTP client; because it is a function, the client
 * can ask for the current token rather than one fixed at construction.
 */
class AuthRepository(private val tokenProvider: () -> String?) {
    private val api = HttpClient.create(tokenProvider).create(AuthApi::class.java)

    /**
     * First login step sends the credentials; verifyLogin and resendLogin then refer to the
     * attempt by challengeId instead of sending them again.
     */
    suspend fun startLogin(login: String, password: String): LoginStartResponse =
        api.loginStart(LoginStartRequest(login = login, password = password))

    suspend fun verifyLogin(challengeId: String, code: String): LoginVerifyResponse =
        api.loginVerify(LoginVerifyRequest(challengeId = challengeId, code = code))

    suspend fun resendLogin(challengeId: String): LoginResendResponse =
        api.loginResend(LoginResendRequest(challengeId = challengeId))

    suspend fun me(): MeResponse = api.me()

    /**
     * Registration has three steps keyed by the same email: this sends a code, registerVerify
     * checks it, and registerComplete submits the account details.
     */
    suspend fun registerSendCode(email: String, captchaToken: String): RegisterSendCodeResponse =
        api.registerSendCode(RegisterSendCodeRequest(email = email, captchaToken = captchaToken))

    suspend fun registerVerify(email: String, code: String): RegisterVerifyResponse =
        api.registerVerify(RegisterVerifyRequest(email = email, code = code))

    suspend fun registerComplete(
        email: String,
        username: String,
        password: String,
        country: String,
        firstName: String,
        lastName: String,
    ): RegisterCompleteResponse =
        api.registerComplete(
            RegisterCompleteRequest(
                email = email,
                username = username,
                password = password,
                country = country,
                firstName = firstName,
                lastName = lastName,
            ),
        )

    /**
     * challengeId defaults to null and is passed through as is, so a call may send the email alone
     * or attach an existing challenge.
     */
    suspend fun recoveryPasswordSend(email: String, challengeId: String? = null): RecoveryPasswordSendResponse =
        api.recoveryPasswordSend(RecoveryPasswordSendRequest(email = email, challengeId = challengeId))

    suspend fun recoveryPasswordVerify(challengeId: String, code: String): BasicOkResponse =
        api.recoveryPasswordVerify(RecoveryPasswordVerifyRequest(challengeId = challengeId, code = code))

    suspend fun recoveryPasswordComplete(challengeId: String, newPassword: String): BasicOkResponse =
        api.recoveryPasswordComplete(RecoveryPasswordCompleteRequest(challengeId = challengeId, newPassword = newPassword))

    /**
     * Takes the same optional challengeId as recoveryPasswordSend.
     */
    suspend fun recoveryUsernameSend(email: String, challengeId: String? = null): RecoveryUsernameSendResponse =
        api.recoveryUsernameSend(RecoveryUsernameSendRequest(email = email, challengeId = challengeId))

    suspend fun recoveryUsernameVerify(challengeId: String, code: String): RecoveryUsernameVerifyResponse =
        api.recoveryUsernameVerify(RecoveryUsernameVerifyRequest(challengeId = challengeId, code = code))

    suspend fun qrStart(): QrStartResponse = api.qrStart()

    /**
     * Unlike the other challenge calls, the id goes straight to the API method with no request
     * wrapper.
     */
    suspend fun qrStatus(challengeId: String): QrStatusResponse = api.qrStatus(challengeId)

    suspend fun qrApprove(challengeId: String, code: String): BasicOkResponse =
        api.qrApprove(QrApproveRequest(challengeId = challengeId, code = code))

    /**
     * Account password change runs as send, verify and complete, and each of the three steps takes
     * a challengeId.
     */
    suspend fun passwordSend(challengeId: String): PasswordSendResponse =
        api.accountPasswordSend(PasswordSendRequest(challengeId = challengeId))

    suspend fun passwordVerify(challengeId: String, code: String): BasicOkResponse =
        api.accountPasswordVerify(PasswordVerifyRequest(challengeId = challengeId, code = code))

    suspend fun passwordComplete(challengeId: String, newPassword: String): BasicOkResponse =
        api.accountPasswordComplete(PasswordCompleteRequest(challengeId = challengeId, newPassword = newPassword))

    /**
     * Email change has two code rounds, one for the current address and one for the new one, and
     * each step takes a challengeId.
     */
    suspend fun emailSendCurrent(challengeId: String): EmailSendCurrentResponse =
        api.emailSendCurrent(EmailSendCurrentRequest(challengeId = challengeId))

    suspend fun emailVerifyCurrent(challengeId: String, code: String): BasicOkResponse =
        api.emailVerifyCurrent(EmailVerifyCurrentRequest(challengeId = challengeId, code = code))

    suspend fun emailSendNew(challengeId: String, newEmail: String): EmailSendNewResponse =
        api.emailSendNew(EmailSendNewRequest(challengeId = challengeId, newEmail = newEmail))

    suspend fun emailVerifyNew(challengeId: String, code: String): EmailVerifyNewResponse =
        api.emailVerifyNew(EmailVerifyNewRequest(challengeId = challengeId, code = code))

    suspend fun devices(): DevicesResponse = api.accountDevices()

    suspend fun logoutCurrent(): BasicOkResponse = api.logoutCurrent()

    suspend fun logoutOthers(): BasicOkResponse = api.logoutOthers()

    suspend fun accountProfile(): AccountProfileResponse = api.accountProfile()

    /**
     * All six values are required, so every save must supply each field, unchanged ones included;
     * contacts are sent as the given list.
     */
    suspend fun saveAccountProfile(
        firstName: String,
        lastName: String,
        about: String,
        avatarUri: String,
        coverUri: String,
        contacts: List<ProfileContactPayload>,
    ): SaveAccountProfileResponse =
        api.saveAccountProfile(
            SaveAccountProfileRequest(
                firstName = firstName,
                lastName = lastName,
                about = about,
                avatarUri = avatarUri,
                coverUri = coverUri,
                contacts = contacts,
            ),
        )

    /**
     * platform defaults to the string android, so callers can pass only the token.
     */
    suspend fun savePushToken(token: String, platform: String = "android"): BasicOkResponse =
        api.savePushToken(SavePushTokenRequest(token = token, platform = platform))

    suspend fun clearPushToken(): BasicOkResponse = api.clearPushToken()
}
