/*
 * Keeps the whole UI state in one MutableStateFlow and replaces it by copy on every change. Each
 * screen action that AppRoot passes in lands in a method here. The method checks the current step,
 * runs a repository call in viewModelScope and writes the result or an error text into the state.
 * At startup, init runs restoreSession, and onSignedIn then loads cached data, the session, the
 * profile and the chats, and opens the realtime socket. Server failures end up in per-area error
 * fields. A 401 signs out locally. Chats, folders, prefs, planner tasks, trackers and Drive
 * entries are cached per user id, and folder and pin changes are synced through a mutex-guarded
 * push and pull.
 */
package com.peldenex.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.peldenex.app.core.ApiConfig
import com.peldenex.app.core.HttpClient
import com.peldenex.app.data.BreathingRepository
import com.peldenex.app.core.PlannerLocalStore
import com.peldenex.app.core.TrackerLocalStore
import com.peldenex.app.features.tools.TrackerEditorMode
import com.peldenex.app.core.StorageLocalStore
import com.peldenex.app.data.StorageRepository
import com.peldenex.app.core.RealtimeClient
import com.peldenex.app.data.AttachmentDto
import com.peldenex.app.data.Folder
import com.peldenex.app.data.FolderUpsertPayload
import com.peldenex.app.data.LocalMessageState
import com.peldenex.app.data.MessageDto
import com.peldenex.app.data.Pin
import com.peldenex.app.data.PinTargetType
import com.peldenex.app.data.PinUpsertPayload
import com.peldenex.app.data.ProgressRequestBody
import com.peldenex.app.data.SyncApi
import com.peldenex.app.data.SyncMutation
import com.peldenex.app.data.SyncMutationFactory
import com.peldenex.app.data.SyncPullRequest
import com.peldenex.app.data.SyncPushRequest
import com.peldenex.app.features.chats.Attachment
import com.peldenex.app.features.chats.attachmentOf
import com.peldenex.app.features.chats.ChatActivity
import com.peldenex.app.features.chats.chatUploadActivity
import com.peldenex.app.features.chats.messagePreviewText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import java.util.UUID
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
    /**
     * The single source of truth for every screen. Writes go through update or a full replacement.
     */
    internal val _uiState = MutableStateFlow(AppUiState())
    /**
     * Read-only view that AppRoot collects.
     */
    val uiState: StateFlow<AppUiState> = _uiState

    /**
     * Persists the token and the signed-in user between launches.
     */
    private val tokenStore = TokenStore(application)
    /**
     * Read at request time, so every repository sends whatever token the state holds at that
     * moment. That is why qrLoginCheck writes the token into the state before calling me().
     */
    private val tokenProvider: () -> String? = { _uiState.value.token }
    private val authRepo = AuthRepository(tokenProvider)
    internal val chatsRepo = ChatsRepository(tokenProvider)
    /**
     * Unknown server fields are ignored, so extra keys in events or update metadata do not fail
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A plain read-then-write, not atomic. It relies on being called from viewModelScope
     * coroutines on the main thread; socket and upload-progress callbacks launch into that scope
     * before touching the state.
     */
    private fun update(transform: (AppUiState) -> AppUiState) {
        _uiState.value = transform(_uiState.value)
    }

    // ---------------------------------------------------------------- session

    private suspend fun restoreSession() {
        // A failed read counts as having no token.
        val token = runCatching { tokenStore.tokenFlow.first() }.getOrNull()
        // No token means the auth flow; isLoading false lets AppRoot leave the spinner.
        if (token.isNullOrBlank()) {
            update { it.copy(isLoading = false) }
            return
        }
        // The stored user is what keeps an offline launch signed in.
        val storedUser = runCatching { tokenStore.userFlow.first() }.getOrNull()
        // The token must be in the state before me(), because tokenProvider reads it from there.
        // isLoading stays true meanwhile.
        update { it.copy(token = token, user = storedUser) }
        try {
            // A fresh user replaces the stored one and is saved for the next offline launch.
            val me = authRepo.me()
            tokenStore.saveUser(me.user)
            update { it.copy(isLoading = false, user = me.user) }
            onSignedIn()
        } catch (e: HttpException) {
            // Only a 401 means the token is rejected. Any other HTTP error counts as the server
            // being unavailable.
            if (e.code() == 401) {
                tokenStore.clearToken()
                // A full replacement drops the token and user set above.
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
        // Without a stored user the screens have nothing to show, so the state is reset to signed
        // out. The stored token itself is not cleared here.
        if (storedUser == null) {
            _uiState.value = AppUiState(isLoading = false)
        } else {
            update { it.copy(isLoading = false) }
            onSignedIn()
        }
    }

    /**
     * Used by code sign-in and QR sign-in. Replacing the whole state also clears the auth step and
     * authError.
     */
    private suspend fun signIn(token: String, user: UserDto) {
        tokenStore.saveToken(token)
        tokenStore.saveUser(user)
        _uiState.value = AppUiState(isLoading = false, token = token, user = user)
        onSignedIn()
    }

    /** Loads what the signed-in user's sections show. */
    private suspend fun onSignedIn() {
        // loadLocalData is awaited, so cached data shows first. The other calls launch their own
        // coroutines and finish in any order.
        loadLocalData()
        refreshSessionData()
        loadProfile()
        loadChats()
        onAppForeground()
    }

    private val chatStore = ChatLocalStore(application)

    /** The cached chats of this user show first, until the server's list replaces them. */
    private suspend fun loadLocalData() {
        // Every cache is keyed by user id, so nothing loads without a user.
        val userId = _uiState.value.user?.id ?: return
        chatStore.loadChats(userId)?.let { cached -> update { it.copy(chats = cached) } }
        chatStore.loadFolders(userId)?.let { folders -> update { it.copy(chatFolders = folders) } }
        chatStore.loadPrefs(userId)?.let { prefs -> update { it.copy(chatPrefs = prefs) } }
        // Planner tasks and trackers exist only on the device, so this cache is their only source.
        plannerStore.loadTasks(userId)?.let { tasks -> update { it.copy(plannerState = PlannerUiState(tasks)) } }
        trackerStore.loadTrackers(userId)?.let { trackers -> update { it.copy(trackers = trackers) } }
    }

    /**
     * Server list, then cache, then pullSync. pullSync keeps each folder's chat membership and
     * only runs after the list succeeded.
     */
    fun loadChats() {
        val userId = _uiState.value.user?.id ?: return
        viewModelScope.launch {
            try {
                val chats = loadChatsResponse().chats
                update { it.copy(chats = chats, chatError = null) }
                chatStore.saveChats(userId, chats)
                pullSync()
            } catch (e: Exception) {
                // An expired session signs out. Other failures keep the cached list and show
                // chatError.
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                update { it.copy(chatError = errorMessage(e)) }
            }
        }
    }

    // ---------------------------------------------------------------- profile

    fun loadProfile() {
        // A failure goes to accountError through accountCall, and a 401 signs out.
        accountCall {
            val p = authRepo.accountProfile().profile
            update { it.copy(profile = p.toState()) }
        }
    }

    /**
     * A contact type matching an enum name ignoring case maps to that constant. Any other string
     * becomes LINK.
     */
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

    /**
     * Trims the text fields, drops contacts with blank values and sends type names lowercased. On
     * success the saved user and the server's profile replace the local ones, and accountFlow =
     * null closes the editor.
     */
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
        // Taken before launching, so the coroutine only needs the resolver.
        val resolver = getApplication<Application>().contentResolver
        accountCall {
            // A URI with no known type is treated as JPEG.
            val mime = resolver.getType(uri) ?: "image/jpeg"
            val (bytes, type, name) = withContext(Dispatchers.IO) {
                // Longest side 512 and square for an avatar, 1600 and not square for a cover. It
                // runs on the IO dispatcher because it reads and re-encodes the image.
                prepareImageMediaTriple(resolver, uri, mime, if (avatar) 512 else 1600, avatar, if (avatar) "avatar.jpg" else "cover.jpg")
            }
            val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type.toMediaType()))
            // The callback receives the uploaded media's download URL. It is not called if
            // anything above throws.
            onUploaded(chatsRepo.uploadMedia(part).media.downloadUrl)
        }
    }

    /**
     * Skipped while restoring or signed out. Non-401 failures are ignored and the current user
     * stays.
     */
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

    /** Connects the realtime socket with a fresh ticket while a session is open. */
    fun onAppForeground() {
        // Same guard as refreshSessionData. The server's ticket goes into the socket URL as the
        // auth query parameter.
        val state = _uiState.value
        if (state.isLoading || state.token == null) return
        viewModelScope.launch {
            try {
                val config = chatsRepo.getRealtimeConfig()
                realtime.connect("${config.url}?auth=${config.auth}")
            } catch (e: Exception) {
                // A failed config request only marks the socket as disconnected with a reason.
                // Nothing retries until the next call.
                update { it.copy(realtime = RealtimeState(false, errorMessage(e))) }
            }
        }
    }

    /**
     * Also called by signOutLocally, so a sign-out always closes the socket.
     */
    fun onAppBackground() {
        realtime.close()
        update { it.copy(realtime = RealtimeState()) }
    }

    /** Ends this session on the server too (as logoutCurrent does), then signs out here even offline. */
    fun logout() {
        // Each server call is wrapped on its own, so a failing push-token or logout request never
        // stops the local sign-out.
        viewModelScope.launch {
            runCatching { authRepo.clearPushToken() }
            runCatching { authRepo.logoutCurrent() }
            signOutLocally()
        }
    }

    /**
     * Only the token is cleared from storage. The per-user caches stay under their user id, and
     * the in-memory state is replaced entirely.
     */
    private suspend fun signOutLocally() {
        onAppBackground()
        tokenStore.clearToken()
        _uiState.value = AppUiState(isLoading = false)
    }

    // ---------------------------------------------------------------- update check

    fun checkForUpdate() {
        // Uses a fresh OkHttpClient with no session token. Any failure, whether network,
        // non-success status or unparsable JSON, ends as null, and the check ends silently.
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
            // versionCode must be an integer, or no offer is shown.
            val code = latest["versionCode"]?.jsonPrimitive?.intOrNull ?: return@launch
            val current = _uiState.value.updateState
            // Only a strictly newer build is offered. For example, installed 12 and server 12 do
            // nothing, while server 13 opens the dialog.
            if (code <= current.installedVersionCode) return@launch
            // Built from the updateState read before the request, with only the three offer fields
            // replaced.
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
        // Restores the updateState a new AppUiState starts with, the same value it held before
        // checkForUpdate found anything.
        update { it.copy(updateState = UpdateStateInstalled) }
    }

    // ---------------------------------------------------------------- auth

    /** Runs a server call for the sign-in screens; a failure becomes authError. */
    private fun authCall(block: suspend () -> Unit) {
        // Clearing first removes a stale message as soon as the user acts. A 401 is not handled
        // specially here, since there is no session yet.
        update { it.copy(authError = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                update { it.copy(authError = errorMessage(e)) }
            }
        }
    }

    /**
     * The optional message shows as authError on the new step. registerComplete uses it to leave a
     * note on the login screen.
     */
    fun setAuthStep(step: AuthStep, message: String? = null) {
        update { it.copy(authStep = step, authError = message) }
    }

    fun loginStart(login: String, password: String) {
        // Checked locally, so blank input never reaches the server.
        if (login.isBlank() || password.isBlank()) {
            update { it.copy(authError = "Введите логин и пароль") }
            return
        }
        authCall {
            val r = authRepo.startLogin(login, password)
            // Verify keeps the challenge id that verify and resend need.
            setAuthStep(AuthStep.Verify(r.challengeId, r.maskedEmail, r.resendAfter))
        }
    }

    fun loginVerify(code: String) {
        // Ignored unless the user is still on the code step, so a late tap after leaving does
        // nothing.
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
            // A resend keeps the challenge and only renews the countdown.
            setAuthStep(step.copy(resendAfter = r.resendAfter))
        }
    }

    fun registerSendCode(email: String, country: String) {
        authCall {
            val r = authRepo.registerSendCode(email, "")
            // A new RegisterCode object also restarts AuthFlow's remembered countdown, so resends
            // go through here too.
            setAuthStep(AuthStep.RegisterCode(email, country, r.resendAfter))
        }
    }

    fun registerResend() {
        val step = _uiState.value.authStep as? AuthStep.RegisterCode ?: return
        // A resend is simply a second send with the same email and country.
        registerSendCode(step.email, step.country)
    }

    fun registerVerify(code: String) {
        val step = _uiState.value.authStep as? AuthStep.RegisterCode ?: return
        authCall {
            // Only the email is verified here. The profile step carries email and country forward.
            authRepo.registerVerify(step.email, code)
            setAuthStep(AuthStep.RegisterProfile(step.email, step.country))
        }
    }

    fun registerComplete(username: String, password: String, firstName: String, lastName: String) {
        val step = _uiState.value.authStep as? AuthStep.RegisterProfile ?: return
        authCall {
            authRepo.registerComplete(step.email, username, password, step.country, firstName, lastName)
            // Registration does not sign in. The user lands on Login with a confirmation note.
            setAuthStep(AuthStep.Login, "Аккаунт создан. Войдите с новым логином и паролем.")
        }
    }

    fun recoveryUsernameSend(email: String) {
        val step = _uiState.value.authStep
        // Null on the first send. When resending from the code step, the current challenge id is
        // passed so the server can continue it. The step is rebuilt from the server's new
        // challenge id.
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
        // Same challenge handling as username recovery.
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
            // The verified challenge id authorises the new password.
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

    /** Opens the QR sign-in with a new challenge, whose id and code a signed-in device approves. */
    fun qrLoginStart() {
        // The screen opens at once. The server's challenge is written in only if the user is still
        // on it, so a quick back press is not undone.
        setAuthStep(AuthStep.QrLogin())
        authCall {
            val r = authRepo.qrStart()
            if (_uiState.value.authStep is AuthStep.QrLogin) setAuthStep(AuthStep.QrLogin(r.challengeId, r.code))
        }
    }

    /** Once approved, signs in with the given session as a login does. */
    fun qrLoginCheck() {
        // Unapproved polls return quietly and write nothing, so the 3 s polling in AuthFlow just
        // continues.
        val step = _uiState.value.authStep as? AuthStep.QrLogin ?: return
        authCall {
            val token = authRepo.qrStatus(step.challengeId).takeIf { it.approved }?.token ?: return@authCall
            update { it.copy(token = token) } // me() reads the session from the state
            val me = try {
                authRepo.me()
            } catch (e: Exception) {
                // Drops the unconfirmed token again so the state never holds a token without a
                // user. Rethrowing turns the failure into authError.
                update { it.copy(token = null) }
                throw e
            }
            signIn(token, me.user)
        }
    }

    // ---------------------------------------------------------------- account

    fun selectSection(section: HomeSection) {
        // Each section change resets accountFlow (menu for settings, otherwise null, which also
        // closes the profile editor) and clears accountError. It also chooses toolsDestination.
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
        // Every visit to Storage reloads the Drive from the cache and the server.
        if (section == HomeSection.STORAGE) loadStorage()
    }

    fun setAccountFlow(flow: AccountFlow?) {
        // Every step change clears the previous step's error.
        update { it.copy(accountFlow = flow, accountError = null) }
    }

    /** Runs a server call for the account screens; a failure becomes accountError. */
    private fun accountCall(onRetryAfter: ((Int) -> Unit)? = null, block: suspend () -> Unit) {
        // On top of the error text, a 401 signs out. An error body with retryAfter, for example
        // 30, is passed to onRetryAfter as 30 before the message is shown.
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
        // From Security there is no PasswordCode step, so an empty challenge id is sent. A resend
        // from the code step passes the current id.
        val current = _uiState.value.accountFlow as? AccountFlow.PasswordCode
        accountCall(onRetryAfter = { s -> update { it.copy(passwordChangeRetryAfter = s) } }) {
            val r = authRepo.passwordSend(current?.challengeId.orEmpty())
            setAccountFlow(AccountFlow.PasswordCode(r.challengeId, r.resendAfter))
        }
    }

    fun passwordVerify(code: String) {
        // Ignored unless the user is on the code step.
        val flow = _uiState.value.accountFlow as? AccountFlow.PasswordCode ?: return
        accountCall {
            authRepo.passwordVerify(flow.challengeId, code)
            setAccountFlow(AccountFlow.PasswordNew(flow.challengeId))
        }
    }

    fun passwordComplete(newPassword: String) {
        val flow = _uiState.value.accountFlow as? AccountFlow.PasswordNew ?: return
        accountCall {
            // The challenge id verified above authorises the new password.
            authRepo.passwordComplete(flow.challengeId, newPassword)
            setAccountFlow(AccountFlow.PasswordSuccess)
        }
    }

    fun emailSendCurrent() {
        val current = _uiState.value.accountFlow as? AccountFlow.EmailCurrentCode
        accountCall(onRetryAfter = { s -> update { it.copy(emailChangeRetryAfter = s) } }) {
            // Same send-or-resend rule as passwordSend.
            val r = authRepo.emailSendCurrent(current?.challengeId.orEmpty())
            setAccountFlow(AccountFlow.EmailCurrentCode(r.challengeId, r.resendAfter))
        }
    }

    fun emailVerifyCurrent(code: String) {
        val flow = _uiState.value.accountFlow as? AccountFlow.EmailCurrentCode ?: return
        accountCall {
            authRepo.emailVerifyCurrent(flow.challengeId, code)
            // The verified challenge carries over into entering the new address.
            setAccountFlow(AccountFlow.EmailNew(flow.challengeId))
        }
    }

    fun emailSendNew(newEmail: String) {
        // Accepts both the new-email form and its code step, so resending keeps the same
        // challenge. In any other step the call is ignored.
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
            // Saved so that Security and later offline launches show the new address.
            tokenStore.saveUser(r.user)
            update { it.copy(user = r.user) }
            setAccountFlow(AccountFlow.EmailSuccess)
        }
    }

    fun openDevices() {
        accountCall {
            val r = authRepo.devices()
            // Opens the devices screen only after the list has arrived.
            setAccountFlow(AccountFlow.Devices(r.current, r.others))
        }
    }

    fun logoutCurrent() {
        accountCall {
            // Signs out only after the server confirmed. A failure keeps the session and shows
            // accountError.
            authRepo.logoutCurrent()
            signOutLocally()
        }
    }

    fun logoutOthers() {
        accountCall {
            authRepo.logoutOthers()
            // Reloads the list so the screen shows only the current device.
            val r = authRepo.devices()
            setAccountFlow(AccountFlow.Devices(r.current, r.others))
        }
    }

    fun qrApprove(challengeId: String, code: String) {
        accountCall {
            // Trimmed because both values are typed or pasted by hand.
            authRepo.qrApprove(challengeId.trim(), code.trim())
            setAccountFlow(AccountFlow.Menu)
        }
    }

    // ---------------------------------------------------------------- chats

    private val syncApi: SyncApi = HttpClient.create(tokenProvider).create(SyncApi::class.java)
    /**
     * Serialises pushes and whole pulls, so a push never lands between the pages of a pull.
     */
    private val syncMutex = Mutex()
    /**
     * New for each ViewModel instance and sent with every push and pull.
     */
    private val clientId = UUID.randomUUID().toString()
    /**
     * Local message id to picked file. The entry is kept until its upload succeeds, so
     * retryMessage can read the file again.
     */
    private val pendingUploads = mutableMapOf<String, Attachment>()
    /**
     * One timeout per chat that clears a peer's activity indicator.
     */
    private val activityJobs = mutableMapOf<String, Job>()
    /**
     * Each new query cancels the previous search.
     */
    private var searchJob: Job? = null
    /**
     * Epoch millis of the last typing event sent, for the 3 s throttle.
     */
    private var lastTypingSentAt = 0L

    /** Oldest first by time; NormalizeMessagesComparator breaks ties by id. */
    internal val messageOrder = NormalizeMessagesComparator(compareBy { it.created_at.orEmpty() })

    /**
     * Shared 401 handling for the messenger.
     */
    private suspend fun chatFailure(e: Exception) {
        if (e is HttpException && e.code() == 401) return signOutLocally()
        update { it.copy(chatError = errorMessage(e)) }
    }

    /** Runs a server call for the messenger; a failure becomes chatError. */
    private fun chatCall(block: suspend () -> Unit) {
        // Clears chatError first, as authCall does for the sign-in screens.
        update { it.copy(chatError = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                chatFailure(e)
            }
        }
    }

    /**
     * Resets everything tied to the previously open chat, zeroes this chat's unread count and
     * clears the user search. The cache shows first, then the server's messages.
     */
    fun openChat(chatId: String) {
        val userId = _uiState.value.user?.id ?: return
        update { s ->
            s.copy(
                homeSection = HomeSection.CHATS, activeChatId = chatId, messages = emptyList(), replyToMessage = null,
                editMessage = null, chatError = null, searchQuery = "", searchResults = emptyList(),
                chats = s.chats.map { if (it.id == chatId) it.copy(unreadCount = 0) else it },
            )
        }
        viewModelScope.launch {
            chatStore.loadMessages(userId, chatId)?.let { cached ->
                if (_uiState.value.activeChatId == chatId) update { it.copy(messages = cached.sortedWith(messageOrder)) }
            }
            try {
                val loaded = loadMessagesResponse(chatId).messages.sortedWith(messageOrder)
                // Stops if the user switched chats while loading, so another chat's messages never
                // appear.
                if (_uiState.value.activeChatId != chatId) return@launch
                // Server messages, followed by this chat's pending or failed uploads, so an upload
                // in progress survives the reload.
                update { s -> s.copy(messages = loaded + s.messages.filter { it.localState != null }) }
                // Only server messages are cached.
                chatStore.saveMessages(userId, chatId, loaded)
                // Marks read up to the newest message from someone else. A failure is ignored.
                loaded.lastOrNull { it.sender_id != userId }?.let { runCatching { chatsRepo.markRead(chatId, it.id) } }
            } catch (e: Exception) {
                chatFailure(e)
            }
        }
    }

    fun closeChat() {
        // Also clears reply and edit, so they never carry over into another chat.
        update { it.copy(activeChatId = null, messages = emptyList(), replyToMessage = null, editMessage = null, chatError = null) }
    }

    /** Adds or replaces a message in the open chat; preview also moves its chat to the top of the list. */
    private fun putMessage(m: MessageDto, replacing: String = m.id, preview: Boolean = true) {
        // Removes both the replaced id and the new id before appending. A pending local-… message
        // is thereby swapped for the server's, and a second copy of the same message (for example
        // a realtime echo of one's own send) replaces rather than duplicates. Messages of other
        // chats are left untouched.
        update { s ->
            val messages = if (s.activeChatId == m.chat_id) {
                (s.messages.filter { it.id != replacing && it.id != m.id } + m).sortedWith(messageOrder)
            } else {
                s.messages
            }
            val chat = s.chats.firstOrNull { it.id == m.chat_id }
            // Only server messages of a known chat update the preview and move the chat to the
            // front.
            val chats = if (preview && chat != null && m.localState == null) {
                listOf(chat.copy(last_message = messagePreviewText(m.body, m.attachments), last_message_at = m.created_at)) + (s.chats - chat)
            } else {
                s.chats
            }
            s.copy(messages = messages, chats = chats)
        }
    }

    /** Drops a deleted message; its chat's preview becomes the newest message left (from the server for a chat not open). */
    private fun removeMessage(chatId: String, id: String) {
        // For a chat that is not open, the messages to pick a preview from are not loaded, so the
        // list is reloaded instead.
        if (_uiState.value.activeChatId != chatId) return loadChats()
        update { s ->
            val messages = s.messages.filter { it.id != id }
            // The newest server message left. With none, the preview becomes null and the old time
            // is kept.
            val last = messages.lastOrNull { it.localState == null }
            val preview = last?.let { messagePreviewText(it.body, it.attachments) }
            s.copy(messages = messages, chats = s.chats.map { if (it.id == chatId) it.copy(last_message = preview, last_message_at = last?.created_at ?: it.last_message_at) else it })
        }
    }

    /**
     * Pending and failed local messages are never cached. The chat list is saved too, because
     * previews and order change with messages.
     */
    private suspend fun saveOpenChat() {
        val s = _uiState.value
        val userId = s.user?.id ?: return
        s.activeChatId?.let { chatStore.saveMessages(userId, it, s.messages.filter { m -> m.localState == null }) }
        chatStore.saveChats(userId, s.chats)
    }

    /** Sends the composer's text, or saves it into the message being edited; onSent clears the composer. */
    fun sendMessage(text: String, onSent: () -> Unit) {
        val s = _uiState.value
        val chatId = s.activeChatId ?: return
        if (text.isBlank()) return
        // Captured before launching, so a later setEdit does not change which message this call
        // edits.
        val editing = s.editMessage
        chatCall {
            val m = if (editing != null) {
                chatsRepo.editMessage(chatId, editing.id, text).message
            } else {
                chatsRepo.sendMessage(chatId, text, replyToMessageId = s.replyToMessage?.id).message
            }
            // An edit does not move the chat to the front.
            putMessage(m, preview = editing == null)
            update { it.copy(replyToMessage = null, editMessage = null) }
            saveOpenChat()
            // Called only after success, so on failure the composer keeps its text.
            onSent()
        }
    }

    fun setReply(message: MessageDto?) {
        // Reply and edit exclude each other. Setting one clears the other.
        update { it.copy(replyToMessage = message, editMessage = null) }
    }

    fun setEdit(message: MessageDto?) {
        update { it.copy(editMessage = message, replyToMessage = null) }
    }

    fun deleteMessage(message: MessageDto, forAll: Boolean) {
        chatCall {
            // forAll is passed through to the server. Locally the message is removed either way.
            chatsRepo.deleteMessage(message.chat_id, message.id, forAll)
            removeMessage(message.chat_id, message.id)
            saveOpenChat()
        }
    }

    fun forwardMessage(message: MessageDto, targetChatId: String) {
        chatCall {
            // The returned message belongs to the target chat. putMessage adds it to the message
            // list only if that chat is open, but its preview moves the chat to the front.
            putMessage(chatsRepo.forwardMessage(message.chat_id, message.id, targetChatId).message)
            saveOpenChat()
        }
    }

    /** Each file shows at once as a pending message, is uploaded with progress and then sent by its media id. */
    fun sendAttachments(files: List<Attachment>) {
        val s = _uiState.value
        val chatId = s.activeChatId ?: return
        val userId = s.user?.id ?: return
        // Each file becomes its own message and its own upload.
        files.forEach { file ->
            val localId = "local-${UUID.randomUUID()}"
            // Registered before upload runs, because upload looks the file up by this id.
            pendingUploads[localId] = file
            // The placeholder points at the local URI with size 0 and progress 0. It keeps the
            // reply target for the real send later.
            val pending = MessageDto(
                localId, chatId, userId, created_at = nowIso(), reply_to_message_id = s.replyToMessage?.id,
                attachments = listOf(AttachmentDto(localId, file.name, file.mimeType, 0, file.uri.toString())),
                localState = LocalMessageState.SENDING, localProgress = 0,
            )
            putMessage(pending)
            upload(pending)
        }
        // The reply is cleared only after every file has been queued, so all of them reply to the
        // same message.
        update { it.copy(replyToMessage = null) }
    }

    fun retryMessage(localId: String) {
        // Only a failed placeholder can be retried, and only if its file is still in
        // pendingUploads.
        val failed = _uiState.value.messages.firstOrNull { it.id == localId && it.localState == LocalMessageState.FAILED } ?: return
        val pending = failed.copy(localState = LocalMessageState.SENDING, localProgress = 0, localError = null)
        putMessage(pending)
        upload(pending)
    }

    /**
     * Changes only the open chat's messages; the chat list is not touched.
     */
    private fun changeLocal(localId: String, transform: (MessageDto) -> MessageDto) {
        update { s -> s.copy(messages = s.messages.map { if (it.id == localId) transform(it) else it }) }
    }

    private fun upload(pending: MessageDto) {
        // Without a registered file, for example after the upload already succeeded, nothing
        // happens.
        val file = pendingUploads[pending.id] ?: return
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            // The upload activity goes out before the file is read, so peers see it while it is
            // still being read.
            sendActivity(pending.chat_id, chatUploadActivity(file.name, file.mimeType))
            try {
                // The whole file is read into memory on the IO dispatcher.
                val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(file.uri)!!.use { it.readBytes() } }
                val body = ProgressRequestBody(bytes, file.mimeType.toMediaTypeOrNull()) { written, total ->
                    val percent = if (total == 0L) 100 else (written * 100 / total).toInt()
                    // The callback comes from the request body while it is written, so the state
                    // change is launched back into viewModelScope.
                    viewModelScope.launch { changeLocal(pending.id) { it.copy(localProgress = percent) } }
                }
                // The file becomes media first; the message is then sent with only the media id,
                // no text, and the placeholder's reply target.
                val media = chatsRepo.uploadMedia(MultipartBody.Part.createFormData("file", file.name, body)).media
                val sent = chatsRepo.sendMessage(pending.chat_id, null, listOf(media.id), pending.reply_to_message_id).message
                pendingUploads.remove(pending.id)
                // The server's message takes the placeholder's place, and the chat preview moves
                // to the front.
                putMessage(sent, replacing = pending.id)
                saveOpenChat()
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                // The pendingUploads entry stays, so retryMessage can upload again.
                changeLocal(pending.id) { it.copy(localState = LocalMessageState.FAILED, localError = errorMessage(e)) }
            }
        }
    }

    /** Tells the chat's other members what this user is doing; typing is sent at most every 3 s. */
    fun onComposerActivity(activity: ChatActivity) {
        // Only the open chat gets activity.
        val chatId = _uiState.value.activeChatId ?: return
        if (activity == ChatActivity.Typing) {
            val now = System.currentTimeMillis()
            // Other activities are always sent. For example, typing at 0 ms is sent, at 2,000 ms
            // dropped and at 3,100 ms sent.
            if (now - lastTypingSentAt < 3_000) return
            lastTypingSentAt = now
        }
        sendActivity(chatId, activity)
    }

    private fun sendActivity(chatId: String, activity: ChatActivity) {
        // An activity event for the socket: type, chat id and the activity's wire value.
        realtime.send(buildJsonObject { put("type", "activity"); put("chatId", chatId); put("activity", activity.wireValue) }.toString())
    }

    fun searchUsers(query: String) {
        update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        // A blank query clears the results without a request.
        if (query.isBlank()) return update { it.copy(searchResults = emptyList()) }
        searchJob = viewModelScope.launch {
            try {
                // Trims first, so " @bob " searches for "bob".
                val users = chatsRepo.searchUsers(query.trim().removePrefix("@")).users
                update { it.copy(searchResults = users, chatError = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                chatFailure(e)
            }
        }
    }

    fun startChatWith(username: String) {
        chatCall {
            val chat = chatsRepo.startByUsername(username).chat
            // The chat goes to the front without a duplicate, and the search is cleared before the
            // chat opens.
            update { s -> s.copy(chats = listOf(chat) + s.chats.filter { it.id != chat.id }, searchQuery = "", searchResults = emptyList()) }
            saveOpenChat()
            openChat(chat.id)
        }
    }

    fun selectFolder(folderId: String) {
        // Only the list filter changes. The chats are not reloaded.
        update { it.copy(activeFolderId = folderId) }
    }

    // ---------------------------------------------------------------- folders, pins and mutes

    fun setManageFoldersOpen(open: Boolean) {
        update { it.copy(manageFoldersOpen = open) }
    }

    /**
     * The state changes at once. If the active folder no longer exists, the filter falls back to
     * "all". The cache write and the push follow in the background.
     */
    private fun saveFolders(folders: List<ChatFolder>, mutations: List<SyncMutation>) {
        val userId = _uiState.value.user?.id ?: return
        update { s -> s.copy(chatFolders = folders, activeFolderId = if (folders.any { it.id == s.activeFolderId }) s.activeFolderId else "all") }
        viewModelScope.launch {
            chatStore.saveFolders(userId, folders)
            pushSync(mutations)
        }
    }

    /**
     * sortOrder is the folder's index among user folders, and each mutation gets a fresh id.
     */
    private fun folderUpsert(folders: List<ChatFolder>, folder: ChatFolder): SyncMutation =
        SyncMutationFactory.folderUpsert(UUID.randomUUID().toString(), FolderUpsertPayload(folder.id, folder.name, folders.filter { !it.system }.indexOf(folder)))

    fun createFolder(name: String) {
        val title = name.trim()
        // Blank names are refused; a new folder gets a random id.
        if (title.isEmpty()) return
        val folder = ChatFolder(UUID.randomUUID().toString(), title)
        val folders = _uiState.value.chatFolders + folder
        saveFolders(folders, listOf(folderUpsert(folders, folder)))
    }

    /** A blank name is refused, as on create: the folder keeps its name. */
    fun renameFolder(folderId: String, name: String) {
        if (name.isBlank()) return
        // System folders and unknown ids are left unchanged. In that case the mutation list is
        // empty, nothing is pushed, and the list is saved as it was.
        val folders = _uiState.value.chatFolders.map { if (it.id == folderId && !it.system) it.copy(name = name) else it }
        saveFolders(folders, folders.filter { it.id == folderId && !it.system }.map { folderUpsert(folders, it) })
    }

    fun deleteFolder(folderId: String) {
        val current = _uiState.value.chatFolders
        // Only user folders can be deleted.
        if (current.none { it.id == folderId && !it.system }) return
        saveFolders(current.filter { it.id != folderId }, listOf(SyncMutationFactory.folderDelete(UUID.randomUUID().toString(), folderId)))
    }

    /** Moves a user folder one place up (-1) or down (+1); the system folders keep their places. */
    fun moveFolder(folderId: String, delta: Int) {
        val current = _uiState.value.chatFolders
        val from = current.indexOfFirst { it.id == folderId }
        val to = from + delta
        // For example, [all (system), A, B] with B and -1 gives from 2 and to 1, and after the
        // move the list is [all, B, A]. A move onto or across a system folder, or past either end,
        // is refused.
        if (from < 0 || to !in current.indices || current[from].system || current[to].system) return
        val folders = current.toMutableList().apply { add(to, removeAt(from)) }
        // After the move, from and to hold the two swapped folders. Both are pushed with their new
        // sortOrder, in the example A at 1 and B at 0.
        saveFolders(folders, listOf(folders[from], folders[to]).map { folderUpsert(folders, it) })
    }

    fun setChatInFolder(chatId: String, folderId: String, inFolder: Boolean) {
        val folders = _uiState.value.chatFolders.map {
            // distinct keeps a chat from being listed twice. Membership is only stored locally,
            // since no mutation is sent.
            if (it.id != folderId || it.system) it else it.copy(chatIds = if (inFolder) (it.chatIds + chatId).distinct() else it.chatIds - chatId)
        }
        saveFolders(folders, emptyList())
    }

    /**
     * Same pattern as saveFolders: state first, then the cache, then the push.
     */
    private fun savePrefs(prefs: ChatPrefs, mutations: List<SyncMutation>) {
        val userId = _uiState.value.user?.id ?: return
        update { it.copy(chatPrefs = prefs) }
        viewModelScope.launch {
            chatStore.savePrefs(userId, prefs)
            pushSync(mutations)
        }
    }

    fun togglePin(chatId: String) {
        val prefs = _uiState.value.chatPrefs
        val mutationId = UUID.randomUUID().toString()
        if (chatId in prefs.pinnedIds) {
            // A pin's id is chat- followed by the chat id, both on upsert and on delete.
            savePrefs(prefs.copy(pinnedIds = prefs.pinnedIds - chatId), listOf(SyncMutationFactory.pinDelete(mutationId, "chat-$chatId")))
        } else {
            val pin = PinUpsertPayload("chat-$chatId", null, PinTargetType.CHAT, chatId)
            savePrefs(prefs.copy(pinnedIds = prefs.pinnedIds + chatId), listOf(SyncMutationFactory.pinUpsert(mutationId, pin)))
        }
    }

    fun toggleMute(chatId: String) {
        val prefs = _uiState.value.chatPrefs
        // Mutes are only stored on this device.
        savePrefs(prefs.copy(mutedIds = if (chatId in prefs.mutedIds) prefs.mutedIds - chatId else prefs.mutedIds + chatId), emptyList())
    }

    /** Pushes folder and pin changes; offline they stay on the device and the next pull keeps them. */
    private suspend fun pushSync(mutations: List<SyncMutation>) {
        // Nothing to send for membership and mute changes. Push failures are swallowed by
        // runCatching.
        if (mutations.isEmpty()) return
        syncMutex.withLock { runCatching { syncApi.push(SyncPushRequest(clientId, mutations)) } }
    }

    /** Pulls the folders and pins saved from any device; ones the server has never seen stay. */
    private suspend fun pullSync() {
        // Merges into folders and pins that were loaded earlier for the current user.
        val userId = _uiState.value.user?.id ?: return
        val folders = mutableListOf<Folder>()
        val pins = mutableListOf<Pin>()
        runCatching {
            syncMutex.withLock {
                // Always a full pull from revision 0, page by page, until hasMore is false.
                var since = 0L
                do {
                    val page = syncApi.pull(SyncPullRequest(since, clientId = clientId))
                    folders += page.folders
                    pins += page.pins
                    since = page.nextSinceRev
                } while (page.hasMore)
            }
        }.onFailure { return }
        val s = _uiState.value
        val knownFolders = folders.map { it.id }.toSet()
        // Live user folders in the server's order. Each keeps the local chat membership of the
        // folder with the same id, because membership is not synced.
        val remote = folders.filter { it.deletedAt == null && !it.isSystem }.sortedBy { it.sortOrder }.map { f ->
            ChatFolder(f.id, f.title, false, s.chatFolders.firstOrNull { it.id == f.id }?.chatIds.orEmpty())
        }
        // System folders stay first and local folders the server has never seen stay last. A
        // folder the server knows as deleted is dropped.
        val merged = s.chatFolders.filter { it.system } + remote + s.chatFolders.filter { !it.system && it.id !in knownFolders }
        val chatPins = pins.filter { it.targetType == PinTargetType.CHAT }
        val knownPins = chatPins.map { it.targetId }.toSet()
        // For example, local pins {a, b} and server pins a (deleted) and c (live) give known {a,
        // c} and pinned {c} + {b} = {b, c}.
        val pinned = chatPins.filter { it.deletedAt == null }.map { it.targetId }.toSet() + s.chatPrefs.pinnedIds.filter { it !in knownPins }
        val prefs = s.chatPrefs.copy(pinnedIds = pinned)
        // Falls back to "all" if the active folder did not survive the merge.
        update { it.copy(chatFolders = merged, chatPrefs = prefs, activeFolderId = if (merged.any { f -> f.id == it.activeFolderId }) it.activeFolderId else "all") }
        chatStore.saveFolders(userId, merged)
        chatStore.savePrefs(userId, prefs)
    }

    // ---------------------------------------------------------------- group chats

    fun openGroupCreate(open: Boolean) {
        // Opening or closing always starts from an empty draft.
        update { it.copy(groupCreate = GroupCreateState(isOpen = open)) }
    }

    fun updateGroupCreate(transform: (GroupCreateState) -> GroupCreateState) {
        // Any edit clears the previous validation or server error.
        update { it.copy(groupCreate = transform(it.groupCreate).copy(error = null)) }
    }

    fun groupSearch(query: String) {
        // Unlike searchUsers, the previous request is not cancelled. The current user is left out
        // of the results.
        updateGroupCreate { it.copy(query = query) }
        if (query.isBlank()) return updateGroupCreate { it.copy(results = emptyList()) }
        viewModelScope.launch {
            try {
                val me = _uiState.value.user?.id
                val users = chatsRepo.searchUsers(query.trim().removePrefix("@")).users.filter { it.id != me }
                updateGroupCreate { it.copy(results = users) }
            } catch (e: Exception) {
                update { it.copy(groupCreate = it.groupCreate.copy(error = errorMessage(e))) }
            }
        }
    }

    fun submitGroupCreate() {
        val g = _uiState.value.groupCreate
        // Ignores taps while a submit is running.
        if (g.isSubmitting) return
        val error = when {
            g.title.isBlank() -> "Введите название группы"
            g.members.isEmpty() -> "Добавьте хотя бы одного участника"
            else -> null
        }
        // Validation failures show in the form and reach no server.
        if (error != null) return update { it.copy(groupCreate = g.copy(error = error)) }
        update { it.copy(groupCreate = g.copy(isSubmitting = true, error = null)) }
        viewModelScope.launch {
            try {
                val chat = chatsRepo.createChat(
                    g.title.trim(), "group", g.members.map { it.id }, g.description.trim(), g.avatarUri, g.coverUri,
                    g.isPublic, g.publicSlug.trim(), g.historyVisible, g.topicsEnabled, g.reactionsMode, g.permissions,
                ).chat
                // Success clears the draft, which closes the screen, puts the new chat first and
                // opens it.
                update { s -> s.copy(chats = listOf(chat) + s.chats, groupCreate = GroupCreateState()) }
                saveOpenChat()
                openChat(chat.id)
            } catch (e: Exception) {
                update { it.copy(groupCreate = it.groupCreate.copy(isSubmitting = false, error = errorMessage(e))) }
            }
        }
    }

    // ---------------------------------------------------------------- realtime

    private val realtime = RealtimeClient(
        onOpen = { viewModelScope.launch { update { it.copy(realtime = RealtimeState(isConnected = true)) } } },
        onEvent = { event -> viewModelScope.launch { onRealtimeEvent(event) } },
        onClosed = { reason -> viewModelScope.launch { update { it.copy(realtime = RealtimeState(false, reason)) } } },
        onFailure = { message -> viewModelScope.launch { update { it.copy(realtime = RealtimeState(false, message)) } } },
    )

    /**
     * Every handled event must name a chat, and events are ignored while signed out.
     */
    internal fun onRealtimeEvent(event: JsonObject) {
        val chatId = event["chatId"]?.jsonPrimitive?.contentOrNull ?: return
        val me = _uiState.value.user?.id ?: return
        val from = event["userId"]?.jsonPrimitive?.contentOrNull
        when (val type = event["type"]?.jsonPrimitive?.contentOrNull) {
            "message.new", "message.edited" -> {
                // A malformed message payload is dropped.
                val m = runCatching { json.decodeFromJsonElement(MessageDto.serializer(), event["message"]!!) }.getOrNull() ?: return
                // A chat not in the list is new, so the whole list is reloaded instead of the
                // message being inserted.
                if (_uiState.value.chats.none { it.id == chatId }) return loadChats()
                // Checked before putMessage, so one's own message already added by sendMessage is
                // not counted as new.
                val isNew = type == "message.new" && _uiState.value.messages.none { it.id == m.id }
                putMessage(m, preview = type == "message.new")
                if (m.sender_id != me) {
                    // A message from a peer ends their typing indicator.
                    clearActivity(chatId)
                    // A new message in the open chat is marked read right away. In any other chat
                    // it raises the unread count by one.
                    if (isNew && _uiState.value.activeChatId == chatId) {
                        viewModelScope.launch { runCatching { chatsRepo.markRead(chatId, m.id) } }
                    } else if (isNew) {
                        update { s -> s.copy(chats = s.chats.map { if (it.id == chatId) it.copy(unreadCount = it.unreadCount + 1) else it }) }
                    }
                }
                // Caches the open chat and the reordered list.
                viewModelScope.launch { saveOpenChat() }
            }
            "message.deleted" -> {
                val id = event["messageId"]?.jsonPrimitive?.contentOrNull ?: return
                removeMessage(chatId, id)
                viewModelScope.launch { saveOpenChat() }
            }
            "message.delivered" -> {
                val id = event["messageId"]?.jsonPrimitive?.contentOrNull ?: return
                // deliveredIds only grows while the state lives.
                update { it.copy(deliveredIds = it.deliveredIds + id) }
            }
            "message.read" -> {
                val id = event["messageId"]?.jsonPrimitive?.contentOrNull ?: return
                // Read receipts from this user's own other devices are ignored.
                if (from == me) return
                update { s ->
                    val upTo = s.messages.firstOrNull { it.id == id }?.created_at
                    val own = s.messages.filter { it.sender_id == me && (it.id == id || (upTo != null && it.created_at.orEmpty() <= upTo)) }
                    s.copy(readIds = s.readIds + id + own.map { it.id })
                }
            }
            "activity" -> if (from != me) showActivity(chatId, event["activity"]?.jsonPrimitive?.contentOrNull)
            else -> Unit
        }
    }

    /** A member's typing or upload shows in the dialog's top bar until it stops for a while. */
    private fun showActivity(chatId: String, wire: String?) {
        // An unknown or missing activity clears the indicator.
        val activity = ChatActivity.fromWire(wire) ?: return clearActivity(chatId)
        // A fresh activity cancels the old timeout, so it stays visible for the full period again.
        activityJobs.remove(chatId)?.cancel()
        update {
            it.copy(
                peerActivityByChat = it.peerActivityByChat + (chatId to activity.wireValue),
                typingByChat = it.typingByChat + (chatId to (activity == ChatActivity.Typing)),
            )
        }
        // The indicator clears itself after ACTIVITY_SHOWN_MS unless newer activity arrives.
        activityJobs[chatId] = viewModelScope.launch {
            delay(ACTIVITY_SHOWN_MS)
            clearActivity(chatId)
        }
    }

    private fun clearActivity(chatId: String) {
        activityJobs.remove(chatId)?.cancel()
        update { it.copy(peerActivityByChat = it.peerActivityByChat - chatId, typingByChat = it.typingByChat - chatId) }
    }

    // ---------------------------------------------------------------- calls

    fun startCall(kind: CallKind) {
        // The call state is recorded at once with chat and kind. It is filled with the server's
        // room, URL, token and ICE servers once they arrive.
        val chatId = _uiState.value.activeChatId ?: return
        update { it.copy(call = CallState(chatId = chatId, kind = kind)) }
        viewModelScope.launch {
            try {
                val r = chatsRepo.getCallToken(chatId, kind.name.lowercase())
                update { it.copy(call = CallState(true, chatId, kind, r.room, r.url, r.token, r.iceServers)) }
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                // The error stays in the call state, and AppRoot shows it in the chat dialog.
                update { it.copy(call = CallState(chatId = chatId, kind = kind, error = errorMessage(e))) }
            }
        }
    }

    fun endCall() {
        // A new CallState drops the token and any call error.
        update { it.copy(call = CallState()) }
    }

    // ---------------------------------------------------------------- drive

    private val storageRepo = StorageRepository(tokenProvider)
    private val storageStore = StorageLocalStore(application)

    /** The saved entries show first; the server's state then replaces them. */
    fun loadStorage() {
        // Cached entries show first. Until the server answers, usedBytes is summed from their file
        // sizes.
        val userId = _uiState.value.user?.id ?: return
        viewModelScope.launch {
            storageStore.loadEntries(userId)?.let { saved ->
                update { it.copy(storageState = it.storageState.copy(entries = saved, usedBytes = saved.filter { e -> e.type == StorageEntryType.FILE }.sumOf { e -> e.sizeBytes })) }
            }
            // isSyncing marks the server request in progress.
            update { it.copy(storageState = it.storageState.copy(isSyncing = true)) }
            try {
                val r = storageRepo.loadState()
                // The server's entries, usage and quota replace the cached state wholesale.
                update { it.copy(storageState = StorageUiState(r.entries, r.usedBytes, r.quotaBytes, false)) }
                persistStorageEntriesForCurrentUser(r.entries)
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                // On failure the cached entries stay and only the syncing flag is cleared.
                update { it.copy(storageState = it.storageState.copy(isSyncing = false)) }
            }
        }
    }

    fun openStorageFolder(folderId: String?) {
        // null means the Drive's top level.
        update { it.copy(activeStorageFolderId = folderId) }
    }

    private val storageEntries get() = _uiState.value.storageState.entries

    /** Puts one changed entry in place and saves the list. */
    private fun putStorageEntry(entry: StorageEntry) {
        // The changed entry moves to the end of the list.
        val entries = storageEntries.filter { it.id != entry.id } + entry
        update { it.copy(storageState = it.storageState.copy(entries = entries)) }
        persistStorageEntriesForCurrentUser(entries)
    }

    /** Runs a Drive change on the server; without an answer the local change stands, not yet synced. */
    private fun storageCall(local: StorageEntry, remote: suspend () -> StorageEntry) {
        // Nothing changes on screen until the server answers or the call fails. Only then is the
        // resulting entry put into the list.
        viewModelScope.launch {
            val entry = try {
                remote()
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                local.copy(isSynced = false, updatedAtEpochMillis = System.currentTimeMillis())
            }
            putStorageEntry(entry)
        }
    }

    fun createStorageFolder(name: String) {
        val title = name.trim()
        if (title.isEmpty()) return
        val parentId = _uiState.value.activeStorageFolderId
        // The id StorageEntry assigns to local is sent to the server, so both sides refer to the
        // entry by that id.
        val local = StorageEntry(parentId = parentId, type = StorageEntryType.FOLDER, name = title)
        storageCall(local) { storageRepo.createFolder(local.id, title, parentId).entry }
    }

    fun renameStorageEntry(entry: StorageEntry, name: String) {
        val title = name.trim()
        if (title.isEmpty()) return
        storageCall(entry.copy(name = title)) { storageRepo.renameEntry(entry.id, title).entry }
    }

    fun moveStorageEntry(entry: StorageEntry, parentId: String?) {
        storageCall(entry.copy(parentId = parentId)) { storageRepo.moveEntry(entry.id, parentId).entry }
    }

    /** Uploads the picked file and records it in the open folder; offline it is kept locally. */
    fun importStorageFile(uri: Uri) {
        // The folder open at pick time receives the file, even if the user navigates away during
        // the upload.
        val parentId = _uiState.value.activeStorageFolderId
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            val picked = attachmentOf(getApplication(), uri)
            // A file that cannot be read is skipped silently.
            val bytes = withContext(Dispatchers.IO) { runCatching { resolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull() } ?: return@launch
            val name = picked.name
            val mime = picked.mimeType
            val local = StorageEntry(
                parentId = parentId, type = StorageEntryType.FILE, name = name, mimeType = mime,
                fileKind = storageFileKind(mime, name), relativePath = uri.toString(), sizeBytes = bytes.size.toLong(),
            )
            try {
                // The bytes are uploaded as chat media, and the Drive file refers to that media
                // id.
                val media = chatsRepo.uploadMedia(MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(mime.toMediaType()))).media
                val created = storageRepo.createFile(local.id, parentId, name, mime, media.id, local.fileKind.name, bytes.size.toLong())
                // Receives the current entries with the server's entry appended.
                applyImportedStorageEntry(parentId, storageEntries + created.entry, created)
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                // Offline, the local entry is appended instead.
                applyImportedStorageFileSizes(parentId, storageEntries + local)
            }
        }
    }

    /** Deletes an entry with everything a folder holds. */
    fun deleteStorageEntry(entry: StorageEntry) {
        // Collects the entry and everything below it. For example, folder F holding folder G with
        // file x adds G on the first pass and x on the second, and the third pass finds nothing
        // and stops.
        val ids = mutableSetOf(entry.id)
        do {
            val more = storageEntries.filter { it.parentId in ids && it.id !in ids }.map { it.id }
            ids += more
        } while (more.isNotEmpty())
        viewModelScope.launch {
            try {
                val r = storageRepo.deleteEntry(entry.id)
                // Ids the server reports as deleted are removed too.
                val gone = ids + r.deletedIds
                applyStorageDeleteResponse(r, entry, storageEntries.filter { it.id !in gone })
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 401) return@launch signOutLocally()
                // Offline, the locally collected subtree is removed.
                applyStorageDeleteIds(ids, entry, storageEntries.filter { it.id !in ids })
            }
        }
    }

    // ---------------------------------------------------------------- planner and trackers (on this device only)

    private val plannerStore = PlannerLocalStore(application)
    private val trackerStore = TrackerLocalStore(application)

    /** Opens a screen of the tools, planner or trackers; the ids say which task or tracker it shows. */
    fun openTool(destination: ToolsDestination, plannerTaskId: String? = null, trackerId: String? = null) {
        // The planner task id is kept only when going to PLANNER_DETAIL without a new id. The
        // tracker id is kept unless a new one is given.
        update {
            it.copy(
                toolsDestination = destination,
                activePlannerTaskId = plannerTaskId ?: it.activePlannerTaskId.takeIf { destination == ToolsDestination.PLANNER_DETAIL },
                activeTrackerId = trackerId ?: it.activeTrackerId,
            )
        }
    }

    /**
     * The state changes at once and the cache write follows.
     */
    private fun saveTasks(tasks: List<PlannerTaskItem>) {
        val userId = _uiState.value.user?.id ?: return
        update { it.copy(plannerState = it.plannerState.copy(tasks = tasks)) }
        viewModelScope.launch { plannerStore.saveTasks(userId, tasks) }
    }

    /** Saves a new or edited task and shows it; a task without a title is not saved. */
    fun savePlannerTask(task: PlannerTaskItem) {
        // A blank title is ignored; the title is trimmed and the update time stamped.
        if (task.title.isBlank()) return
        val saved = task.copy(title = task.title.trim(), updatedAtEpochMillis = System.currentTimeMillis())
        val tasks = _uiState.value.plannerState.tasks
        // Replaces the task with the same id, or appends it if new.
        saveTasks(if (tasks.any { it.id == saved.id }) tasks.map { if (it.id == saved.id) saved else it } else tasks + saved)
        openTool(ToolsDestination.PLANNER_DETAIL, plannerTaskId = saved.id)
    }

    fun changePlannerTask(taskId: String, transform: (PlannerTaskItem) -> PlannerTaskItem) {
        // Only the matching task is transformed and stamped.
        saveTasks(_uiState.value.plannerState.tasks.map { if (it.id == taskId) transform(it).copy(updatedAtEpochMillis = System.currentTimeMillis()) else it })
    }

    fun deletePlannerTask(taskId: String) {
        saveTasks(_uiState.value.plannerState.tasks.filter { it.id != taskId })
        // Leaves the detail screen of the deleted task.
        update { it.copy(toolsDestination = ToolsDestination.PLANNER_HOME, activePlannerTaskId = null) }
    }

    /**
     * The state changes at once and the cache write follows.
     */
    private fun saveTrackerList(trackers: List<TrackerItem>) {
        val userId = _uiState.value.user?.id ?: return
        update { it.copy(trackers = trackers) }
        viewModelScope.launch { trackerStore.saveTrackers(userId, trackers) }
    }

    /** A new tracker starts with a START event; an edit keeps its events. A blank title is not saved. */
    fun saveTracker(mode: TrackerEditorMode, draft: TrackerItem) {
        if (draft.title.isBlank()) return
        val now = System.currentTimeMillis()
        val trackers = _uiState.value.trackers
        val saved = when (mode) {
            // A new tracker's history starts with one START event carrying the draft's start note
            // and start time.
            TrackerEditorMode.CREATE -> draft.copy(
                title = draft.title.trim(), createdAtEpochMillis = now, updatedAtEpochMillis = now,
                events = listOf(TrackerEvent(type = TrackerEventType.START, createdAtEpochMillis = now, label = "Старт", note = draft.startNote, toStartedAtEpochMillis = draft.startedAtEpochMillis)),
            )
            TrackerEditorMode.EDIT -> draft.copy(title = draft.title.trim(), updatedAtEpochMillis = now)
        }
        // Replaces the tracker with the same id, or appends it if new.
        saveTrackerList(if (trackers.any { it.id == saved.id }) trackers.map { if (it.id == saved.id) saved else it } else trackers + saved)
        openTool(ToolsDestination.TRACKER_DETAIL, trackerId = saved.id)
    }

    /** Applies one change to a tracker and records its event. */
    private fun trackerEvent(trackerId: String, type: TrackerEventType, label: String, note: String, change: (TrackerItem, Long) -> TrackerItem) {
        // One timestamp serves the event, the change and the update time. Only RESTART records the
        // start time before and after.
        val now = System.currentTimeMillis()
        saveTrackerList(_uiState.value.trackers.map { t ->
            if (t.id != trackerId) return@map t
            val event = TrackerEvent(
                type = type, createdAtEpochMillis = now, label = label, note = note.trim(),
                fromStartedAtEpochMillis = if (type == TrackerEventType.RESTART) t.startedAtEpochMillis else null,
                toStartedAtEpochMillis = if (type == TrackerEventType.RESTART) now else null,
            )
            // Events are only ever appended.
            change(t, now).copy(updatedAtEpochMillis = now, events = t.events + event)
        })
    }

    fun restartTracker(trackerId: String, note: String) {
        // A restart moves the start time to now.
        trackerEvent(trackerId, TrackerEventType.RESTART, "Перезапуск", note) { t, now -> t.copy(startedAtEpochMillis = now) }
        // No id is passed, so the detail shows the active tracker again.
        openTool(ToolsDestination.TRACKER_DETAIL)
    }

    fun addTrackerNote(trackerId: String, note: String) {
        // A blank note is ignored. A note changes only the event list and the update time.
        if (note.isBlank()) return
        trackerEvent(trackerId, TrackerEventType.NOTE, "Заметка", note) { t, _ -> t }
    }

    fun completeTracker(trackerId: String, note: String) {
        trackerEvent(trackerId, TrackerEventType.COMPLETED, "Завершён", note) { t, now -> t.copy(status = TrackerStatus.COMPLETED, completedAtEpochMillis = now) }
        openTool(ToolsDestination.TRACKER_DETAIL)
    }

    fun archiveTracker(trackerId: String) {
        // Archiving returns to the list, because the detail belongs to an archived tracker now.
        trackerEvent(trackerId, TrackerEventType.ARCHIVED, "В архиве", "") { t, now -> t.copy(status = TrackerStatus.ARCHIVED, archivedAtEpochMillis = now) }
        openTool(ToolsDestination.TRACKER_LIST)
    }

    /** A restored tracker goes back to where it was before the archive: active or completed. */
    fun restoreTracker(trackerId: String) {
        // Restoring does not change the destination; the list shows the tracker under its restored
        // status.
        trackerEvent(trackerId, TrackerEventType.RESTORED, "Восстановлен", "") { t, _ ->
            t.copy(status = if (t.completedAtEpochMillis != null) TrackerStatus.COMPLETED else TrackerStatus.ACTIVE, archivedAtEpochMillis = null)
        }
    }

    // ---------------------------------------------------------------- breathing

    private val breathingRepo = BreathingRepository(tokenProvider)

    /**
     * Replaces only the breathing part of the state.
     */
    private fun updateBreathing(transform: (BreathingUiState) -> BreathingUiState) {
        update { it.copy(breathingState = transform(it.breathingState)) }
    }

    /** Settings and history from the server, history newest first. */
    fun loadBreathing() {
        viewModelScope.launch {
            try {
                val r = breathingRepo.loadState()
                // A successful load also clears an earlier breathing error.
                updateBreathing { it.copy(settings = r.settings, history = r.history.sortedWith(BreathingLoadComparator()), error = null) }
            } catch (e: Exception) {
                updateBreathing { it.copy(error = errorMessage(e)) }
            }
        }
    }

    /** Opens breathing, asking for the safety acknowledgement the first time. */
    fun openBreathing() {
        // safetyAcknowledged is set only by acknowledgeBreathingSafety and lasts as long as this
        // state. A sign-out replaces the state and asks again.
        loadBreathing()
        openTool(if (_uiState.value.breathingState.safetyAcknowledged) ToolsDestination.BREATHING_HOME else ToolsDestination.BREATHING_SAFETY)
    }

    fun acknowledgeBreathingSafety() {
        updateBreathing { it.copy(safetyAcknowledged = true) }
        openTool(ToolsDestination.BREATHING_HOME)
    }

    /** Kept on the device at once; a failed save says why and keeps them. */
    fun saveBreathingSettings(settings: BreathingSettings) {
        // The server's answer replaces the local settings on success. On failure the local
        // settings stay.
        updateBreathing { it.copy(settings = settings, error = null) }
        openTool(ToolsDestination.BREATHING_HOME)
        viewModelScope.launch {
            try {
                val saved = breathingRepo.saveSettings(settings).settings
                updateBreathing { it.copy(settings = saved) }
            } catch (e: Exception) {
                updateBreathing { it.copy(error = errorMessage(e)) }
            }
        }
    }

    /** A finished session is shown and added to the history at once, then saved on the server. */
    fun saveBreathingSession(summary: BreathingSessionSummary) {
        // The session stays in the history even if the server save fails; only the error is shown.
        updateBreathing { it.copy(latestResult = summary, history = (it.history + summary).sortedWith(BreathingSaveComparator()), error = null) }
        openTool(ToolsDestination.BREATHING_RESULT)
        viewModelScope.launch {
            try {
                breathingRepo.saveSession(summary)
            } catch (e: Exception) {
                updateBreathing { it.copy(error = errorMessage(e)) }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The server's own message where it gave one ({"error": "..."}), else the exception's. */
    internal fun errorMessage(e: Throwable): String {
        // For example, a body of {"error": "Bad code"} gives "Bad code". With no body, or one
        // without that field, the generic server-error text with the status code is used. Other
        // exceptions give their own message or the no-connection text.
        if (e is HttpException) {
            // Cached per exception, since retryAfterOf may need the same body.
            val body = errorBodies.getOrPut(e) { runCatching { e.response()?.errorBody()?.string() }.getOrNull() }
            val message = body?.let { runCatching { json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull() }
            return message ?: "Ошибка сервера (${e.code()})"
        }
        return e.message ?: "Нет связи с сервером"
    }

    private fun retryAfterOf(e: Throwable): Int? {
        if (e !is HttpException) return null
        // Only an integer retryAfter counts; anything else gives null.
        val body = errorBodies.getOrPut(e) { runCatching { e.response()?.errorBody()?.string() }.getOrNull() } ?: return null
        return runCatching { json.parseToJsonElement(body).jsonObject["retryAfter"]?.jsonPrimitive?.int }.getOrNull()
    }

    // An error body can be read once; both helpers above look at it.
    private val errorBodies = java.util.WeakHashMap<Throwable, String?>()

    /**
     * Does nothing while signed out.
     */
    internal fun persistStorageEntriesForCurrentUser(entries: List<StorageEntry>) {
        val userId = _uiState.value.user?.id ?: return
        viewModelScope.launch { storageStore.saveEntries(userId, entries) }
    }

    /** The Drive's kind of a file, from its MIME type and, for archives, its name. */
    private fun storageFileKind(mime: String, name: String): StorageFileKind = when {
        mime.startsWith("image/") -> StorageFileKind.IMAGE
        mime.startsWith("audio/") -> StorageFileKind.AUDIO
        mime.startsWith("video/") -> StorageFileKind.VIDEO
        mime.contains("zip") || mime.contains("compressed") || mime.contains("tar") || name.lowercase().endsWith(".rar") -> StorageFileKind.ARCHIVE
        mime.startsWith("text/") || mime.contains("pdf") || mime.contains("document") || mime.contains("msword") || mime.contains("sheet") -> StorageFileKind.DOCUMENT
        else -> StorageFileKind.OTHER
    }

    /**
     * Scales the image so its longer side is at most maxSide (centre-cropped to a square when
     * square is set) and encodes it as JPEG.
     */
    internal fun optimizeImageForUpload(bytes: ByteArray, maxSide: Int, square: Boolean): ByteArray {
        // Bytes that do not decode as an image are returned unchanged.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val cropped = if (square) {
            val side = min(source.width, source.height)
            // For example, 1200×800 crops to an 800 square from x 200, y 0.
            Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        } else {
            source
        }
        // For example, 800×800 with maxSide 512 scales by 0.64 to 512×512. A 300×300 image has
        // scale 1 and is left as is.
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

    /**
     * Fixed-width UTC, so the string order of pending messages' created_at matches time order,
     * which messageOrder compares as strings.
     */
    private fun nowIso(): String =
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())

    // Last, so every property above is set before the session is read.
    init {
        viewModelScope.launch { restoreSession() }
    }

    private companion object {
        /**
         * The updateState of a fresh state, which dismissUpdate restores.
         */
        val UpdateStateInstalled = AppUiState().updateState
        /**
         * How long a peer's typing or upload activity stays shown without a newer event.
         */
        const val ACTIVITY_SHOWN_MS = 6_000L
    }
}
