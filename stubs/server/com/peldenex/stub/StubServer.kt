/*
 * Stand-in for the PeldeNex server (its real one is not reachable here), written from the app's
 * callers: the Api interfaces in com.peldenex.app.data and their DTOs. In memory, on 127.0.0.1:
 * accounts with hashed passwords, 6-digit codes "mailed" by printing them (the last code per address
 * is kept for the start command and tests), sessions and devices, profiles, chats and messages,
 * media, the Drive tree, breathing, sync of folders and pins, the realtime WebSocket, call tokens
 * and version.json. It runs on MockWebServer from the test class path.
 */
package com.peldenex.stub

import com.peldenex.app.BreathingSessionSummary
import com.peldenex.app.BreathingSettings
import com.peldenex.app.StorageEntry
import com.peldenex.app.StorageEntryType
import com.peldenex.app.StorageFileKind
import com.peldenex.app.data.*
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class StubServer {
    class HttpError(val status: Int, message: String, val extra: Map<String, Int> = emptyMap()) : Exception(message)

    class Account(
        val id: String,
        var username: String,
        var email: String,
        var passwordHash: String,
        val salt: String,
        val country: String,
        var profile: AccountProfileDto,
        var pushToken: String? = null,
        var passwordChangedAt: Long = 0,
        var emailChangedAt: Long = 0,
    )

    class Session(val id: String, val token: String, val userId: String, val deviceName: String, val createdAt: String, var lastSeenAt: String)

    class Challenge(
        val id: String,
        val kind: String,
        var address: String,
        val userId: String?,
        var code: String,
        var sentAt: Long,
        var verified: Boolean = false,
        var approvedToken: String? = null,
    )

    class Chat(
        val id: String,
        val kind: String,
        val title: String?,
        val createdBy: String,
        val createdAt: String,
        val members: MutableList<String>,
        val request: CreateChatRequest? = null,
    )

    class Message(
        val id: String,
        val chatId: String,
        val senderId: String,
        var body: String?,
        val createdAt: String,
        var editedAt: String? = null,
        val replyTo: String? = null,
        val forwardFromMessageId: String? = null,
        val forwardFromChatId: String? = null,
        val mediaIds: List<String> = emptyList(),
        val hiddenFor: MutableSet<String> = mutableSetOf(),
    )

    class Media(val dto: MediaDto, val bytes: ByteArray)

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val random = SecureRandom()
    private val server = MockWebServer()
    private val lock = Any()

    val accounts = mutableListOf<Account>()
    private val sessions = mutableListOf<Session>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val registrations = mutableMapOf<String, Boolean>() // e-mail -> verified
    private val chats = CopyOnWriteArrayList<Chat>() // the tests read them while the server writes
    private val messages = CopyOnWriteArrayList<Message>() // the tests read them while the server writes
    private val lastRead = mutableMapOf<Pair<String, String>, String>() // (chat, user) -> message id
    private val media = mutableMapOf<String, Media>()
    private val storage = mutableMapOf<String, MutableList<StorageEntry>>()
    private val breathing = mutableMapOf<String, Pair<BreathingSettings, MutableList<BreathingSessionSummary>>>()
    private val syncRev = mutableMapOf<String, Long>()
    private val folders = mutableMapOf<String, MutableMap<String, Folder>>()
    private val pins = mutableMapOf<String, MutableMap<String, Pin>>()
    private val appliedMutations = mutableMapOf<String, SyncMutationResult>()
    private val tickets = mutableMapOf<String, String>() // realtime ticket -> user id
    private val sockets = CopyOnWriteArrayList<Pair<String, WebSocket>>()

    /** The last code mailed to each address. */
    val mailbox = mutableMapOf<String, String>()
    var latestVersionCode = 61
    var latestVersionName = "1.2.40"
    val quotaBytes = 15L * 1024 * 1024 * 1024
    val codeResendSeconds = 60
    val changeRetrySeconds = 300

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    /** Forgets everything and loads the seed again. */
    fun reset() = synchronized(lock) {
        accounts.clear(); sessions.clear(); challenges.clear(); registrations.clear(); chats.clear(); messages.clear()
        lastRead.clear(); media.clear(); storage.clear(); breathing.clear(); syncRev.clear(); folders.clear(); pins.clear()
        appliedMutations.clear(); tickets.clear(); mailbox.clear(); latestVersionCode = 61; latestVersionName = "1.2.40"
        offline = false
        Seed.load(this)
    }

    // ------------------------------------------------------------------ helpers used by Seed and the start command

    fun addAccount(username: String, email: String, password: String, firstName: String, lastName: String, country: String = "RU"): Account {
        val salt = UUID.randomUUID().toString()
        return Account(UUID.randomUUID().toString(), username, email, hash(password, salt), salt, country, AccountProfileDto(firstName, lastName))
            .also { accounts += it }
    }

    fun account(username: String): Account = accounts.first { it.username.equals(username, true) }

    /** A session for the account, as a device that signed in; returns its token. */
    fun tokenFor(username: String, deviceName: String = "Другое устройство"): String = synchronized(lock) {
        newSession(account(username).id, deviceName).token
    }

    fun directChat(a: String, b: String): Chat = synchronized(lock) {
        val ua = account(a).id
        val ub = account(b).id
        chats.firstOrNull { it.kind == "direct" && it.members.toSet() == setOf(ua, ub) }
            ?: Chat(newId(), "direct", null, ua, now(), mutableListOf(ua, ub)).also { chats += it }
    }

    fun post(chat: Chat, username: String, body: String): Message = synchronized(lock) {
        Message(newId(), chat.id, account(username).id, body, now()).also { messages += it }
    }

    /** A pending sign-in of a signed-out device, to be approved from a signed-in one. */
    fun startQr(): Challenge = synchronized(lock) {
        Challenge(newId(), "qr", "", null, code(), System.currentTimeMillis()).also { challenges[it.id] = it }
    }

    fun challenge(id: String): Challenge? = challenges[id]

    // ------------------------------------------------------------------ dispatch

    /** While set, every connection drops at once, as with no network. */
    @Volatile var offline = false

    private fun handle(request: RecordedRequest): MockResponse {
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        val url = request.requestUrl!!
        val path = url.encodedPath
        val method = request.method!!
        if (path == "/ws") return webSocket(url.queryParameter("auth"))
        return try {
            val body: String = synchronized(lock) { route(method, path, request) }
            MockResponse().setHeader("Content-Type", "application/json").setBody(body)
        } catch (e: HttpError) {
            val out = buildJsonObject {
                put("ok", false)
                put("error", e.message)
                e.extra.forEach { (k, v) -> put(k, v) }
            }
            MockResponse().setResponseCode(e.status).setHeader("Content-Type", "application/json").setBody(out.toString())
        } catch (e: MediaResponse) {
            e.response
        } catch (e: Exception) {
            MockResponse().setResponseCode(400).setBody("""{"ok":false,"error":"Неверный запрос"}""")
        }
    }

    private class MediaResponse(val response: MockResponse) : Exception()

    private fun route(method: String, path: String, r: RecordedRequest): String {
        val seg = path.trim('/').split('/')
        fun <T> body(s: KSerializer<T>): T = json.decodeFromString(s, r.body.clone().readUtf8())
        fun <T> out(s: KSerializer<T>, v: T) = json.encodeToString(s, v)
        val ok = """{"ok":true}"""
        return when {
            method == "GET" && path == "/downloads/version.json" ->
                buildJsonObject {
                    put("versionCode", latestVersionCode); put("versionName", latestVersionName)
                    put("url", "$baseUrl/downloads/peldenex-$latestVersionName.apk")
                }.toString()
            // ---- sign-in, registration, recovery (no session needed)
            method == "POST" && path == "/api/auth/login/start" -> {
                val b = body(LoginStartRequest.serializer())
                val acc = accounts.firstOrNull { it.username.equals(b.login, true) || it.email.equals(b.login, true) }
                if (acc == null || hash(b.password, acc.salt) != acc.passwordHash) throw HttpError(401, "Неверный логин или пароль")
                val c = newChallenge("login", acc.email, acc.id)
                out(LoginStartResponse.serializer(), LoginStartResponse(true, c.id, codeResendSeconds, mask(acc.email)))
            }
            method == "POST" && path == "/api/auth/login/verify" -> {
                val b = body(LoginVerifyRequest.serializer())
                val c = checkCode(b.challengeId, "login", b.code)
                challenges.remove(c.id)
                val s = newSession(c.userId!!, r.getHeader("User-Agent") ?: "Android")
                out(LoginVerifyResponse.serializer(), LoginVerifyResponse(true, s.token, s.id, userDto(user(c.userId))))
            }
            method == "POST" && path == "/api/auth/login/resend" -> {
                resend(body(LoginResendRequest.serializer()).challengeId, "login")
                out(LoginResendResponse.serializer(), LoginResendResponse(true, codeResendSeconds))
            }
            method == "POST" && path == "/api/auth/register/send-code" -> {
                val email = body(RegisterSendCodeRequest.serializer()).email.trim()
                if (!email.contains('@')) throw HttpError(400, "Неверный адрес почты")
                if (accounts.any { it.email.equals(email, true) }) throw HttpError(409, "Эта почта уже зарегистрирована")
                val previous = challenges.values.firstOrNull { it.kind == "register" && it.address.equals(email, true) }
                if (previous != null) resend(previous.id, "register") else newChallenge("register", email, null)
                out(RegisterSendCodeResponse.serializer(), RegisterSendCodeResponse(true, codeResendSeconds))
            }
            method == "POST" && path == "/api/auth/register/verify-code" -> {
                val b = body(RegisterVerifyRequest.serializer())
                val c = challenges.values.firstOrNull { it.kind == "register" && it.address.equals(b.email, true) }
                    ?: throw HttpError(400, "Сначала запросите код")
                checkCode(c.id, "register", b.code)
                challenges.remove(c.id)
                registrations[b.email.lowercase()] = true
                out(RegisterVerifyResponse.serializer(), RegisterVerifyResponse(true))
            }
            method == "POST" && path == "/api/auth/register/complete" -> {
                val b = body(RegisterCompleteRequest.serializer())
                if (registrations[b.email.lowercase()] != true) throw HttpError(400, "Почта не подтверждена")
                if (b.username.isBlank() || b.password.length < 6) throw HttpError(400, "Укажите логин и пароль не короче 6 символов")
                if (accounts.any { it.username.equals(b.username, true) }) throw HttpError(409, "Логин уже занят")
                registrations.remove(b.email.lowercase())
                val acc = addAccount(b.username, b.email, b.password, b.firstName, b.lastName.orEmpty(), b.country)
                out(RegisterCompleteResponse.serializer(), RegisterCompleteResponse(true, userDto(acc)))
            }
            method == "POST" && path == "/api/auth/recovery/username/send-code" -> {
                val b = body(RecoveryUsernameSendRequest.serializer())
                val c = recoverySend("recovery_username", b.email, b.challengeId)
                out(RecoveryUsernameSendResponse.serializer(), RecoveryUsernameSendResponse(true, c.id, codeResendSeconds, mask(c.address)))
            }
            method == "POST" && path == "/api/auth/recovery/username/verify-code" -> {
                val b = body(RecoveryUsernameVerifyRequest.serializer())
                val c = checkCode(b.challengeId, "recovery_username", b.code)
                challenges.remove(c.id)
                out(RecoveryUsernameVerifyResponse.serializer(), RecoveryUsernameVerifyResponse(true, user(c.userId!!).username))
            }
            method == "POST" && path == "/api/auth/recovery/password/send-code" -> {
                val b = body(RecoveryPasswordSendRequest.serializer())
                val c = recoverySend("recovery_password", b.email, b.challengeId)
                out(RecoveryPasswordSendResponse.serializer(), RecoveryPasswordSendResponse(true, c.id, codeResendSeconds, mask(c.address)))
            }
            method == "POST" && path == "/api/auth/recovery/password/verify-code" -> {
                val b = body(RecoveryPasswordVerifyRequest.serializer())
                checkCode(b.challengeId, "recovery_password", b.code).verified = true
                ok
            }
            method == "POST" && path == "/api/auth/recovery/password/complete" -> {
                val b = body(RecoveryPasswordCompleteRequest.serializer())
                val c = challenges[b.challengeId]?.takeIf { it.kind == "recovery_password" && it.verified }
                    ?: throw HttpError(400, "Код не подтверждён")
                setPassword(user(c.userId!!), b.newPassword)
                challenges.remove(c.id)
                ok
            }
            method == "POST" && path == "/api/auth/qr/start" -> {
                val c = startQr()
                buildJsonObject { put("ok", true); put("challengeId", c.id); put("code", c.code) }.toString()
            }
            method == "GET" && path == "/api/auth/qr/status" -> {
                val c = challenges[r.requestUrl!!.queryParameter("challengeId")]?.takeIf { it.kind == "qr" }
                    ?: throw HttpError(404, "Вход не найден")
                buildJsonObject { put("ok", true); put("approved", c.approvedToken != null); c.approvedToken?.let { put("token", it) } }.toString()
            }
            method == "GET" && seg.size == 5 && seg[2] == "media" && seg[4] == "download" -> {
                session(r)
                val m = media[seg[3]] ?: throw HttpError(404, "Файл не найден")
                throw MediaResponse(MockResponse().setHeader("Content-Type", m.dto.mimeType).setBody(Buffer().write(m.bytes)))
            }
            else -> routeSignedIn(method, path, seg, r, session(r), ::body)
        }
    }

    private fun routeSignedIn(
        method: String,
        path: String,
        seg: List<String>,
        r: RecordedRequest,
        s: Session,
        body: (KSerializer<Any?>) -> Any?,
    ): String {
        @Suppress("UNCHECKED_CAST")
        fun <T> read(ser: KSerializer<T>): T = body(ser as KSerializer<Any?>) as T
        fun <T> out(ser: KSerializer<T>, v: T) = json.encodeToString(ser, v)
        val me = user(s.userId)
        val ok = """{"ok":true}"""
        return when {
            method == "GET" && path == "/api/auth/me" -> out(MeResponse.serializer(), MeResponse(true, s.id, userDto(me)))
            // ---- account
            method == "POST" && path == "/api/account/password/send-code" -> {
                retryWait(me.passwordChangedAt)
                val id = read(PasswordSendRequest.serializer()).challengeId
                val c = challenges[id]?.takeIf { it.kind == "password" && it.userId == me.id }?.let { resend(it.id, "password") }
                    ?: newChallenge("password", me.email, me.id)
                out(PasswordSendResponse.serializer(), PasswordSendResponse(true, c.id, codeResendSeconds))
            }
            method == "POST" && path == "/api/account/password/verify-code" -> {
                val b = read(PasswordVerifyRequest.serializer())
                checkCode(b.challengeId, "password", b.code, me.id).verified = true
                ok
            }
            method == "POST" && path == "/api/account/password/complete" -> {
                val b = read(PasswordCompleteRequest.serializer())
                val c = challenges[b.challengeId]?.takeIf { it.kind == "password" && it.verified && it.userId == me.id }
                    ?: throw HttpError(400, "Код не подтверждён")
                setPassword(me, b.newPassword)
                me.passwordChangedAt = System.currentTimeMillis()
                challenges.remove(c.id)
                ok
            }
            method == "POST" && path == "/api/account/email/send-current-code" -> {
                retryWait(me.emailChangedAt)
                val id = read(EmailSendCurrentRequest.serializer()).challengeId
                val c = challenges[id]?.takeIf { it.kind == "email_current" && it.userId == me.id }?.let { resend(it.id, "email_current") }
                    ?: newChallenge("email_current", me.email, me.id)
                out(EmailSendCurrentResponse.serializer(), EmailSendCurrentResponse(true, c.id, codeResendSeconds))
            }
            method == "POST" && path == "/api/account/email/verify-current-code" -> {
                val b = read(EmailVerifyCurrentRequest.serializer())
                checkCode(b.challengeId, "email_current", b.code, me.id).verified = true
                ok
            }
            method == "POST" && path == "/api/account/email/send-new-code" -> {
                val b = read(EmailSendNewRequest.serializer())
                val c = challenges[b.challengeId]?.takeIf { it.userId == me.id && it.verified && it.kind in setOf("email_current", "email_new") }
                    ?: throw HttpError(400, "Сначала подтвердите текущую почту")
                if (!b.newEmail.contains('@')) throw HttpError(400, "Неверный адрес почты")
                if (accounts.any { it.email.equals(b.newEmail, true) }) throw HttpError(409, "Эта почта уже занята")
                challenges[c.id] = Challenge(c.id, "email_new", b.newEmail, me.id, code(), System.currentTimeMillis(), verified = true)
                    .also { mail(it.address, it.code) }
                out(EmailSendNewResponse.serializer(), EmailSendNewResponse(true, codeResendSeconds))
            }
            method == "POST" && path == "/api/account/email/verify-new-code" -> {
                val b = read(EmailVerifyNewRequest.serializer())
                val c = checkCode(b.challengeId, "email_new", b.code, me.id)
                me.email = c.address
                me.emailChangedAt = System.currentTimeMillis()
                challenges.remove(c.id)
                out(EmailVerifyNewResponse.serializer(), EmailVerifyNewResponse(true, userDto(me)))
            }
            method == "GET" && path == "/api/account/devices" -> {
                val all = sessions.filter { it.userId == me.id }.map { deviceDto(it, it.id == s.id) }
                out(DevicesResponse.serializer(), DevicesResponse(true, all.firstOrNull { it.isCurrent }, all.filter { !it.isCurrent }, all))
            }
            method == "POST" && path == "/api/account/devices/logout-current" -> {
                sessions.remove(s); ok
            }
            method == "POST" && path == "/api/account/devices/logout-others" -> {
                sessions.removeAll { it.userId == me.id && it.id != s.id }; ok
            }
            method == "POST" && path == "/api/auth/qr/approve" -> {
                val b = read(QrApproveRequest.serializer())
                val c = challenges[b.challengeId]?.takeIf { it.kind == "qr" && it.approvedToken == null }
                    ?: throw HttpError(404, "Вход не найден")
                if (c.code != b.code) throw HttpError(400, "Неверный код")
                c.approvedToken = newSession(me.id, "Вход по QR-коду").token
                ok
            }
            method == "GET" && path == "/api/account/profile" -> out(AccountProfileResponse.serializer(), AccountProfileResponse(true, me.profile))
            method == "POST" && path == "/api/account/profile" -> {
                val b = read(SaveAccountProfileRequest.serializer())
                if (b.firstName.isBlank()) throw HttpError(400, "Укажите имя")
                me.profile = AccountProfileDto(b.firstName, b.lastName, b.about, b.avatarUri, b.coverUri, b.contacts)
                out(SaveAccountProfileResponse.serializer(), SaveAccountProfileResponse(true, userDto(me), me.profile))
            }
            method == "POST" && path == "/api/account/push-token" -> {
                me.pushToken = read(SavePushTokenRequest.serializer()).token; ok
            }
            method == "DELETE" && path == "/api/account/push-token" -> {
                me.pushToken = null; ok
            }
            else -> StubServerData(this).route(method, path, seg, r, me, read = { read(it) })
        }
    }

    // ------------------------------------------------------------------ shared internals (StubServerData uses these too)

    internal fun <T> encode(ser: KSerializer<T>, v: T): String = json.encodeToString(ser, v)
    internal fun decodeElement(text: String): JsonElement = json.parseToJsonElement(text)
    internal fun <T> decode(ser: KSerializer<T>, e: JsonElement): T = json.decodeFromJsonElement(ser, e)

    internal val chatList get() = chats
    internal val messageList get() = messages
    internal val readMarks get() = lastRead
    internal val mediaFiles get() = media
    internal val storageTrees get() = storage
    internal val breathingData get() = breathing
    internal val syncRevisions get() = syncRev
    internal val syncFolders get() = folders
    internal val syncPins get() = pins
    internal val mutationResults get() = appliedMutations
    internal val realtimeTickets get() = tickets

    internal fun user(id: String): Account = accounts.firstOrNull { it.id == id } ?: throw HttpError(404, "Пользователь не найден")

    internal fun userDto(a: Account) = UserDto(
        a.id, a.username, a.email, a.country, a.profile.firstName, a.profile.lastName, a.profile.about,
        a.profile.avatarUri.ifBlank { null }, a.profile.coverUri.ifBlank { null }, a.profile.contacts,
    )

    internal fun newId(): String = UUID.randomUUID().toString()

    private var lastNow = 0L

    /** The current time; each call is at least 1 ms after the one before, so posts keep their order. */
    internal fun now(): String = synchronized(lock) {
        lastNow = maxOf(System.currentTimeMillis(), lastNow + 1)
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(lastNow))
    }

    private fun code(): String = (random.nextInt(900_000) + 100_000).toString()

    private fun hash(password: String, salt: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun setPassword(a: Account, password: String) {
        if (password.length < 6) throw HttpError(400, "Пароль должен быть не короче 6 символов")
        a.passwordHash = hash(password, a.salt)
    }

    private fun mail(address: String, code: String) {
        mailbox[address.lowercase()] = code
        println("[stub mail] to=$address code=$code")
    }

    private fun mask(email: String): String {
        val name = email.substringBefore('@')
        return name.take(2) + "*".repeat((name.length - 2).coerceAtLeast(1)) + "@" + email.substringAfter('@')
    }

    private fun newChallenge(kind: String, address: String, userId: String?): Challenge =
        Challenge(newId(), kind, address, userId, code(), System.currentTimeMillis()).also {
            challenges[it.id] = it
            mail(address, it.code)
        }

    private fun resend(id: String, kind: String): Challenge {
        val c = challenges[id]?.takeIf { it.kind == kind } ?: throw HttpError(404, "Запрос не найден, начните заново")
        val wait = codeResendSeconds - ((System.currentTimeMillis() - c.sentAt) / 1000).toInt()
        if (wait > 0) throw HttpError(429, "Повторно код можно отправить через $wait с", mapOf("resendAfter" to wait))
        c.code = code()
        c.sentAt = System.currentTimeMillis()
        mail(c.address, c.code)
        return c
    }

    private fun recoverySend(kind: String, email: String, challengeId: String?): Challenge {
        if (challengeId != null && challenges[challengeId]?.kind == kind) return resend(challengeId, kind)
        val acc = accounts.firstOrNull { it.email.equals(email.trim(), true) } ?: throw HttpError(404, "Аккаунт с такой почтой не найден")
        return newChallenge(kind, acc.email, acc.id)
    }

    private fun checkCode(id: String, kind: String, code: String, userId: String? = null): Challenge {
        val c = challenges[id]?.takeIf { it.kind == kind && (userId == null || it.userId == userId) }
            ?: throw HttpError(404, "Запрос не найден, начните заново")
        if (c.code != code.trim()) throw HttpError(400, "Неверный код")
        return c
    }

    private fun retryWait(changedAt: Long) {
        val wait = changeRetrySeconds - ((System.currentTimeMillis() - changedAt) / 1000).toInt()
        if (changedAt > 0 && wait > 0) throw HttpError(429, "Повторная смена возможна через $wait с", mapOf("retryAfter" to wait))
    }

    private fun newSession(userId: String, device: String): Session =
        Session(newId(), UUID.randomUUID().toString().replace("-", ""), userId, device, now(), now()).also { sessions += it }

    private fun session(r: RecordedRequest): Session {
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val s = sessions.firstOrNull { it.token == token } ?: throw HttpError(401, "Требуется вход")
        s.lastSeenAt = now()
        return s
    }

    private fun deviceDto(s: Session, current: Boolean) =
        DeviceDto(s.id, s.deviceName, "android", "PeldeNex", s.deviceName, "127.0.0.1", s.createdAt, s.lastSeenAt, current)

    // ------------------------------------------------------------------ realtime

    private fun webSocket(ticket: String?): MockResponse {
        val userId = synchronized(lock) { tickets[ticket] } ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets += userId to webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // The client's own activity (typing, recording, uploading) goes to the chat's other members.
                val event = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                val chatId = event["chatId"]?.jsonPrimitive?.contentOrNull ?: return
                val members = synchronized(lock) { chats.firstOrNull { it.id == chatId }?.members?.toList() } ?: return
                if (userId !in members) return
                val relayed = JsonObject(event + ("userId" to JsonPrimitive(userId)))
                broadcast(members - userId, relayed)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets.removeAll { it.second == webSocket }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.removeAll { it.second == webSocket }
            }
        })
    }

    /** Sends event to every open socket of userIds; returns the users it reached. */
    internal fun broadcast(userIds: Collection<String>, event: JsonObject): Set<String> {
        val text = event.toString()
        return sockets.filter { it.first in userIds && it.second.send(text) }.map { it.first }.toSet()
    }
}
