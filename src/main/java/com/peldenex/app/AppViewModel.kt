package com.peldenex.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.peldenex.app.core.ApiConfig
import com.peldenex.app.core.ChatLocalStore
import com.peldenex.app.core.TokenStore
import com.peldenex.app.data.AccountProfileDto
import com.peldenex.app.data.AuthRepository
import com.peldenex.app.data.ProfileContactPayload
import com.peldenex.app.data.ChatsRepository
import com.peldenex.app.data.UserDto
import com.peldenex.app.features.home.HomeSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import retrofit2.HttpException
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Owns AppUiState and is the only place that calls the repositories and the local stores.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState

    private val tokenStore = TokenStore(application)
    private val tokenProvider: () -> String? = { _uiState.value.token }
    private val authRepo = AuthRepository(tokenProvider)
    internal val chatsRepo = ChatsRepository(tokenProvider)
    private val json = Json { ignoreUnknownKeys = true }

    init {
        viewModelScope.launch { restoreSession() }
    }

    private fun update(transform: (AppUiState) -> AppUiState) {
        _uiState.value = transform(_uiState.value)
    }

    // ---------------------------------------------------------------- session

    private suspend fun restoreSession() {
        val token = runCatching { tokenStore.tokenFlow.first() }.getOrNull()
        if (token.isNullOrBlank()) {
            update { it.copy(isLoading = false) }
            return
        }
        val storedUser = runCatching { tokenStore.userFlow.first() }.getOrNull()
        update { it.copy(token = token, user = storedUser) }
        try {
            val me = authRepo.me()
            tokenStore.saveUser(me.user)
            update { it.copy(isLoading = false, user = me.user) }
            onSignedIn()
        } catch (e: HttpException) {
            if (e.code() == 401) {
                tokenStore.clearToken()
                _uiState.value = AppUiState(isLoading = false)
            } else {
                afterOfflineRestore(storedUser)
            }
        } catch (e: Exception) {
            afterOfflineRestore(storedUser)
        }
    }

    /** Server unreachable: the stored user keeps the session going; without one, sign in again. */
    private suspend fun afterOfflineRestore(storedUser: UserDto?) {
        if (storedUser == null) {
            _uiState.value = AppUiState(isLoading = false)
        } else {
            update { it.copy(isLoading = false) }
            onSignedIn()
        }
    }

    private suspend fun signIn(token: String, user: UserDto) {
        tokenStore.saveToken(token)
        tokenStore.saveUser(user)
        _uiState.value = AppUiState(isLoading = false, token = token, user = user)
        onSignedIn()
        onAppForeground()
    }

    /** Loads what the signed-in user's sections show. */
    private suspend fun onSignedIn() {
        loadLocalData()
        refreshSessionData()
        loadProfile()
        loadChats()
    }

    private val chatStore = ChatLocalStore(application)

    /** The cached chats of this user show first, until the server's list replaces them. */
    private suspend fun loadLocalData() {
        val userId = _uiState.value.user?.id ?: return
        chatStore.loadChats(userId)?.let { cached -> update { it.copy(chats = cached) } }
    }

    fun loadChats() {
        val userId = _uiState.value.user?.id ?: return
        viewModelScope.launch {
            try {
                val chats = loadChatsResponse().chats
                update { it.copy(chats = chats, chatError = null) }
                chatStore.saveChats(userId, chats)
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                update { it.copy(chatError = errorMessage(e)) }
            }
        }
    }

    // ---------------------------------------------------------------- profile

    fun loadProfile() {
        accountCall {
            val p = authRepo.accountProfile().profile
            update { it.copy(profile = p.toState()) }
        }
    }

    private fun AccountProfileDto.toState() = ProfileState(
        firstName = firstName,
        lastName = lastName,
        about = about,
        avatarUri = avatarUri,
        coverUri = coverUri,
        contacts = contacts.map { c ->
            ProfileContact(c.id, ProfileContactType.entries.firstOrNull { it.name.equals(c.type, true) } ?: ProfileContactType.LINK, c.value)
        },
    )

    fun saveProfile(profile: ProfileState) {
        accountCall {
            val r = authRepo.saveAccountProfile(
                profile.firstName.trim(),
                profile.lastName.trim(),
                profile.about.trim(),
                profile.avatarUri,
                profile.coverUri,
                profile.contacts.filter { it.value.isNotBlank() }.map { ProfileContactPayload(it.id, it.type.name.lowercase(), it.value.trim()) },
            )
            tokenStore.saveUser(r.user)
            update { it.copy(user = r.user, profile = r.profile.toState(), accountFlow = null) }
        }
    }

    /** Prepares the picked image (square avatar, wide cover), uploads it and hands its URL on. */
    fun uploadProfileImage(uri: Uri, avatar: Boolean, onUploaded: (String) -> Unit) {
        val resolver = getApplication<Application>().contentResolver
        accountCall {
            val mime = resolver.getType(uri) ?: "image/jpeg"
            val (bytes, type, name) = withContext(Dispatchers.IO) {
                prepareImageMediaTriple(resolver, uri, mime, if (avatar) 512 else 1600, avatar, if (avatar) "avatar.jpg" else "cover.jpg")
            }
            val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type.toMediaType()))
            onUploaded(chatsRepo.uploadMedia(part).media.downloadUrl)
        }
    }

    fun refreshSessionData() {
        val state = _uiState.value
        if (state.isLoading || state.token == null) return
        viewModelScope.launch {
            try {
                val me = authRepo.me()
                tokenStore.saveUser(me.user)
                update { it.copy(user = me.user) }
            } catch (e: HttpException) {
                if (e.code() == 401) signOutLocally()
            } catch (_: Exception) {
            }
        }
    }

    fun onAppForeground() {
    }

    fun onAppBackground() {
    }

    fun logout() {
        viewModelScope.launch {
            runCatching { authRepo.clearPushToken() }
            signOutLocally()
        }
    }

    private suspend fun signOutLocally() {
        onAppBackground()
        tokenStore.clearToken()
        _uiState.value = AppUiState(isLoading = false)
    }

    // ---------------------------------------------------------------- update check

    fun checkForUpdate() {
        viewModelScope.launch {
            val latest = withContext(Dispatchers.IO) {
                runCatching {
                    val request = Request.Builder().url(ApiConfig.updateUrl).build()
                    OkHttpClient().newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        json.parseToJsonElement(response.body!!.string()).jsonObject
                    }
                }.getOrNull()
            } ?: return@launch
            val code = latest["versionCode"]?.jsonPrimitive?.intOrNull ?: return@launch
            val current = _uiState.value.updateState
            if (code <= current.installedVersionCode) return@launch
            update {
                it.copy(
                    updateState = current.copy(
                        availableVersionCode = code,
                        availableVersionName = latest["versionName"]?.jsonPrimitive?.content,
                        downloadUrl = latest["url"]?.jsonPrimitive?.content,
                    )
                )
            }
        }
    }

    fun dismissUpdate() {
        update { it.copy(updateState = UpdateStateInstalled) }
    }

    // ---------------------------------------------------------------- auth

    /** Runs a server call for the sign-in screens; a failure becomes authError. */
    private fun authCall(block: suspend () -> Unit) {
        update { it.copy(authError = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                update { it.copy(authError = errorMessage(e)) }
            }
        }
    }

    fun setAuthStep(step: AuthStep, message: String? = null) {
        update { it.copy(authStep = step, authError = message) }
    }

    fun loginStart(login: String, password: String) {
        if (login.isBlank() || password.isBlank()) {
            update { it.copy(authError = "Введите логин и пароль") }
            return
        }
        authCall {
            val r = authRepo.startLogin(login, password)
            setAuthStep(AuthStep.Verify(r.challengeId, r.maskedEmail, r.resendAfter))
        }
    }

    fun loginVerify(code: String) {
        val step = _uiState.value.authStep as? AuthStep.Verify ?: return
        authCall {
            val r = authRepo.verifyLogin(step.challengeId, code)
            signIn(r.token, r.user)
        }
    }

    fun loginResend() {
        val step = _uiState.value.authStep as? AuthStep.Verify ?: return
        authCall {
            val r = authRepo.resendLogin(step.challengeId)
            setAuthStep(step.copy(resendAfter = r.resendAfter))
        }
    }

    fun registerSendCode(email: String, country: String) {
        authCall {
            val r = authRepo.registerSendCode(email, "")
            setAuthStep(AuthStep.RegisterCode(email, country, r.resendAfter))
        }
    }

    fun registerResend() {
        val step = _uiState.value.authStep as? AuthStep.RegisterCode ?: return
        registerSendCode(step.email, step.country)
    }

    fun registerVerify(code: String) {
        val step = _uiState.value.authStep as? AuthStep.RegisterCode ?: return
        authCall {
            authRepo.registerVerify(step.email, code)
            setAuthStep(AuthStep.RegisterProfile(step.email, step.country))
        }
    }

    fun registerComplete(username: String, password: String, firstName: String, lastName: String) {
        val step = _uiState.value.authStep as? AuthStep.RegisterProfile ?: return
        authCall {
            authRepo.registerComplete(step.email, username, password, step.country, firstName, lastName)
            setAuthStep(AuthStep.Login, "Аккаунт создан. Войдите с новым логином и паролем.")
        }
    }

    fun recoveryUsernameSend(email: String) {
        val step = _uiState.value.authStep
        val challengeId = (step as? AuthStep.RecoveryUsernameCode)?.challengeId
        authCall {
            val r = authRepo.recoveryUsernameSend(email, challengeId)
            setAuthStep(AuthStep.RecoveryUsernameCode(r.challengeId, email, r.maskedEmail, r.resendAfter))
        }
    }

    fun recoveryUsernameVerify(code: String) {
        val step = _uiState.value.authStep as? AuthStep.RecoveryUsernameCode ?: return
        authCall {
            val r = authRepo.recoveryUsernameVerify(step.challengeId, code)
            setAuthStep(AuthStep.RecoveryUsernameDone(r.username))
        }
    }

    fun recoveryPasswordSend(email: String) {
        val step = _uiState.value.authStep
        val challengeId = (step as? AuthStep.RecoveryPasswordCode)?.challengeId
        authCall {
            val r = authRepo.recoveryPasswordSend(email, challengeId)
            setAuthStep(AuthStep.RecoveryPasswordCode(r.challengeId, email, r.maskedEmail, r.resendAfter))
        }
    }

    fun recoveryPasswordVerify(code: String) {
        val step = _uiState.value.authStep as? AuthStep.RecoveryPasswordCode ?: return
        authCall {
            authRepo.recoveryPasswordVerify(step.challengeId, code)
            setAuthStep(AuthStep.RecoveryPasswordNew(step.challengeId))
        }
    }

    fun recoveryPasswordComplete(newPassword: String) {
        val step = _uiState.value.authStep as? AuthStep.RecoveryPasswordNew ?: return
        authCall {
            authRepo.recoveryPasswordComplete(step.challengeId, newPassword)
            setAuthStep(AuthStep.RecoveryPasswordDone)
        }
    }

    // ---------------------------------------------------------------- account

    fun selectSection(section: HomeSection) {
        update {
            it.copy(
                homeSection = section,
                accountFlow = if (section == HomeSection.SETTINGS) AccountFlow.Menu else null,
                accountError = null,
                toolsDestination = when (section) {
                    HomeSection.STORAGE -> ToolsDestination.STORAGE_HOME
                    HomeSection.PLANNER -> ToolsDestination.PLANNER_HOME
                    else -> ToolsDestination.HOME
                },
            )
        }
    }

    fun setAccountFlow(flow: AccountFlow?) {
        update { it.copy(accountFlow = flow, accountError = null) }
    }

    /** Runs a server call for the account screens; a failure becomes accountError. */
    private fun accountCall(onRetryAfter: ((Int) -> Unit)? = null, block: suspend () -> Unit) {
        update { it.copy(accountError = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                val retryAfter = retryAfterOf(e)
                if (retryAfter != null && onRetryAfter != null) onRetryAfter(retryAfter)
                update { it.copy(accountError = errorMessage(e)) }
            }
        }
    }

    fun passwordSend() {
        val current = _uiState.value.accountFlow as? AccountFlow.PasswordCode
        accountCall(onRetryAfter = { s -> update { it.copy(passwordChangeRetryAfter = s) } }) {
            val r = authRepo.passwordSend(current?.challengeId.orEmpty())
            setAccountFlow(AccountFlow.PasswordCode(r.challengeId, r.resendAfter))
        }
    }

    fun passwordVerify(code: String) {
        val flow = _uiState.value.accountFlow as? AccountFlow.PasswordCode ?: return
        accountCall {
            authRepo.passwordVerify(flow.challengeId, code)
            setAccountFlow(AccountFlow.PasswordNew(flow.challengeId))
        }
    }

    fun passwordComplete(newPassword: String) {
        val flow = _uiState.value.accountFlow as? AccountFlow.PasswordNew ?: return
        accountCall {
            authRepo.passwordComplete(flow.challengeId, newPassword)
            setAccountFlow(AccountFlow.PasswordSuccess)
        }
    }

    fun emailSendCurrent() {
        val current = _uiState.value.accountFlow as? AccountFlow.EmailCurrentCode
        accountCall(onRetryAfter = { s -> update { it.copy(emailChangeRetryAfter = s) } }) {
            val r = authRepo.emailSendCurrent(current?.challengeId.orEmpty())
            setAccountFlow(AccountFlow.EmailCurrentCode(r.challengeId, r.resendAfter))
        }
    }

    fun emailVerifyCurrent(code: String) {
        val flow = _uiState.value.accountFlow as? AccountFlow.EmailCurrentCode ?: return
        accountCall {
            authRepo.emailVerifyCurrent(flow.challengeId, code)
            setAccountFlow(AccountFlow.EmailNew(flow.challengeId))
        }
    }

    fun emailSendNew(newEmail: String) {
        val challengeId = when (val flow = _uiState.value.accountFlow) {
            is AccountFlow.EmailNew -> flow.challengeId
            is AccountFlow.EmailNewCode -> flow.challengeId
            else -> return
        }
        accountCall {
            val r = authRepo.emailSendNew(challengeId, newEmail)
            setAccountFlow(AccountFlow.EmailNewCode(challengeId, newEmail, r.resendAfter))
        }
    }

    fun emailVerifyNew(code: String) {
        val flow = _uiState.value.accountFlow as? AccountFlow.EmailNewCode ?: return
        accountCall {
            val r = authRepo.emailVerifyNew(flow.challengeId, code)
            tokenStore.saveUser(r.user)
            update { it.copy(user = r.user) }
            setAccountFlow(AccountFlow.EmailSuccess)
        }
    }

    fun openDevices() {
        accountCall {
            val r = authRepo.devices()
            setAccountFlow(AccountFlow.Devices(r.current, r.others))
        }
    }

    fun logoutCurrent() {
        accountCall {
            authRepo.logoutCurrent()
            signOutLocally()
        }
    }

    fun logoutOthers() {
        accountCall {
            authRepo.logoutOthers()
            val r = authRepo.devices()
            setAccountFlow(AccountFlow.Devices(r.current, r.others))
        }
    }

    fun qrApprove(challengeId: String, code: String) {
        accountCall {
            authRepo.qrApprove(challengeId.trim(), code.trim())
            setAccountFlow(AccountFlow.Menu)
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The server's own message where it gave one ({"error": "..."}), else the exception's. */
    internal fun errorMessage(e: Throwable): String {
        if (e is HttpException) {
            val body = errorBodies.getOrPut(e) { runCatching { e.response()?.errorBody()?.string() }.getOrNull() }
            val message = body?.let { runCatching { json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull() }
            return message ?: "Ошибка сервера (${e.code()})"
        }
        return e.message ?: "Нет связи с сервером"
    }

    private fun retryAfterOf(e: Throwable): Int? {
        if (e !is HttpException) return null
        val body = errorBodies.getOrPut(e) { runCatching { e.response()?.errorBody()?.string() }.getOrNull() } ?: return null
        return runCatching { json.parseToJsonElement(body).jsonObject["retryAfter"]?.jsonPrimitive?.int }.getOrNull()
    }

    // An error body can be read once; both helpers above look at it.
    private val errorBodies = java.util.WeakHashMap<Throwable, String?>()

    internal fun persistStorageEntriesForCurrentUser(entries: List<StorageEntry>) {
    }

    /**
     * Scales the image so its longer side is at most maxSide (centre-cropped to a square when
     * square is set) and encodes it as JPEG.
     */
    internal fun optimizeImageForUpload(bytes: ByteArray, maxSide: Int, square: Boolean): ByteArray {
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val cropped = if (square) {
            val side = min(source.width, source.height)
            Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        } else {
            source
        }
        val scale = min(1f, maxSide.toFloat() / max(cropped.width, cropped.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(cropped, (cropped.width * scale).roundToInt(), (cropped.height * scale).roundToInt(), true)
        } else {
            cropped
        }
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
    }

    private companion object {
        val UpdateStateInstalled = AppUiState().updateState
    }
}
