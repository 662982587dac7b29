/*
 * Part of the PeldeNex server stand-in (see StubServer): chats and messages, media, the Drive,
 * breathing, sync, realtime config and call tokens, for a signed-in account.
 */
package com.peldenex.stub

import com.peldenex.app.BreathingSessionSummary
import com.peldenex.app.BreathingSettings
import com.peldenex.app.StorageEntry
import com.peldenex.app.StorageEntryType
import com.peldenex.app.StorageFileKind
import com.peldenex.app.data.*
import com.peldenex.stub.StubServer.HttpError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.RecordedRequest

internal class StubServerData(private val s: StubServer) {
    private val ok = """{"ok":true}"""

    fun route(method: String, path: String, seg: List<String>, r: RecordedRequest, me: StubServer.Account, read: (KSerializer<*>) -> Any?): String {
        @Suppress("UNCHECKED_CAST")
        fun <T> body(ser: KSerializer<T>): T = read(ser) as T
        return when {
            method == "GET" && path == "/api/v1/chats" -> {
                // Newest activity first: the last message, else the chat's creation.
                val mine = s.chatList.filter { me.id in it.members }.sortedByDescending { visible(it, me.id).lastOrNull()?.createdAt ?: it.createdAt }
                s.encode(ChatsResponse.serializer(), ChatsResponse(true, mine.map { chatDto(it, me.id) }))
            }
            method == "GET" && path == "/api/v1/users/search" -> {
                val q = r.requestUrl!!.queryParameter("username").orEmpty().trim().removePrefix("@")
                val users = if (q.isBlank()) emptyList() else s.accounts.filter { it.id != me.id && it.username.contains(q, true) }
                s.encode(SearchUsersResponse.serializer(), SearchUsersResponse(true, users.map {
                    UserSearchDto(it.id, it.username, it.profile.firstName, it.profile.lastName, it.profile.avatarUri)
                }))
            }
            method == "POST" && path == "/api/v1/chats/start-by-username" -> {
                val name = body(StartByUsernameRequest.serializer()).username.trim().removePrefix("@")
                val peer = s.accounts.firstOrNull { it.username.equals(name, true) } ?: throw HttpError(404, "Пользователь не найден")
                if (peer.id == me.id) throw HttpError(400, "Нельзя начать чат с собой")
                val existing = s.chatList.firstOrNull { it.kind == "direct" && it.members.toSet() == setOf(me.id, peer.id) }
                val chat = existing ?: s.directChat(me.username, peer.username)
                s.encode(StartByUsernameResponse.serializer(), StartByUsernameResponse(true, chatDto(chat, me.id), existing == null))
            }
            method == "POST" && path == "/api/v1/chats" -> {
                val b = body(CreateChatRequest.serializer())
                val members = (listOf(me.id) + b.memberIds.filter { id -> s.accounts.any { it.id == id } }).distinct()
                if (b.kind == "group" && b.title.isNullOrBlank()) throw HttpError(400, "Укажите название группы")
                if (members.size < 2) throw HttpError(400, "Добавьте участников")
                val chat = StubServer.Chat(s.newId(), b.kind, b.title, me.id, s.now(), members.toMutableList(), b)
                s.chatList += chat
                s.encode(CreateChatResponse.serializer(), CreateChatResponse(true, chatDto(chat, me.id)))
            }
            seg.size >= 4 && seg[2] == "chats" -> chatRoute(method, seg, r, me, ::body)
            method == "POST" && path == "/api/v1/media/upload" -> upload(r, me)
            method == "GET" && path == "/api/v1/realtime" -> {
                val ticket = s.newId()
                s.realtimeTickets[ticket] = me.id
                s.encode(RealtimeConfigResponse.serializer(), RealtimeConfigResponse(
                    true, s.baseUrl.replace("http://", "ws://") + "/ws", ticket,
                    listOf("message.new", "message.edited", "message.deleted", "message.read", "message.delivered", "activity"),
                ))
            }
            method == "POST" && path == "/api/v1/calls/token" -> {
                val b = body(CallTokenRequest.serializer())
                val chat = memberChat(b.chatId, me)
                if (b.kind !in setOf("audio", "video")) throw HttpError(400, "Неизвестный тип звонка")
                s.encode(CallTokenResponse.serializer(), CallTokenResponse(
                    true, "chat-${chat.id}", s.baseUrl.replace("http://", "ws://") + "/rtc", s.newId(), b.kind, 3600,
                    listOf(IceServerDto(listOf("stun:127.0.0.1:3478"))),
                ))
            }
            path.startsWith("/api/v1/storage/") -> storageRoute(method, seg, me, ::body)
            method == "GET" && path == "/api/breathing/state" -> {
                val (settings, history) = breathing(me)
                s.encode(BreathingStateResponse.serializer(), BreathingStateResponse(true, settings, history.toList()))
            }
            method == "POST" && path == "/api/breathing/settings" -> {
                val settings = body(BreathingSettings.serializer())
                if (settings.rounds < 1 || settings.breathsPerRound < 1) throw HttpError(400, "Неверные настройки")
                s.breathingData[me.id] = settings to breathing(me).second
                s.encode(BreathingSettingsResponse.serializer(), BreathingSettingsResponse(true, settings))
            }
            method == "POST" && path == "/api/breathing/session" -> {
                val session = body(BreathingSessionSummary.serializer())
                breathing(me).second.add(session)
                s.encode(BreathingSessionResponse.serializer(), BreathingSessionResponse(true, session))
            }
            method == "POST" && path == "/api/v1/sync/push" -> syncPush(body(SyncPushRequest.serializer()), me)
            method == "POST" && path == "/api/v1/sync/pull" -> {
                val b = body(SyncPullRequest.serializer())
                val f = s.syncFolders.getOrPut(me.id) { mutableMapOf() }.values.filter { it.rev > b.sinceRev }
                val p = s.syncPins.getOrPut(me.id) { mutableMapOf() }.values.filter { it.rev > b.sinceRev }
                val rev = s.syncRevisions[me.id] ?: 0
                s.encode(SyncPullResponse.serializer(), SyncPullResponse(true, rev, b.sinceRev, rev, false, f, p))
            }
            else -> throw HttpError(404, "Нет такого метода: $method $path")
        }
    }

    // ------------------------------------------------------------------ chats

    private fun memberChat(id: String, me: StubServer.Account): StubServer.Chat =
        s.chatList.firstOrNull { it.id == id && me.id in it.members } ?: throw HttpError(404, "Чат не найден")

    private fun visible(chat: StubServer.Chat, userId: String) =
        s.messageList.filter { it.chatId == chat.id && userId !in it.hiddenFor }

    private fun chatDto(chat: StubServer.Chat, userId: String): ChatDto {
        val list = visible(chat, userId)
        val last = list.lastOrNull()
        val readUpTo = list.indexOfFirst { it.id == s.readMarks[chat.id to userId] }
        val unread = list.drop(readUpTo + 1).count { it.senderId != userId }
        val peer = if (chat.kind == "direct") chat.members.firstOrNull { it != userId }?.let { s.user(it) } else null
        val req = chat.request
        return ChatDto(
            id = chat.id, title = chat.title, kind = chat.kind, created_by = chat.createdBy, created_at = chat.createdAt,
            last_message = last?.let { it.body ?: it.mediaIds.firstOrNull()?.let { id -> s.mediaFiles[id]?.dto?.originalName } },
            last_message_at = last?.createdAt, members_count = chat.members.size,
            description = req?.description.orEmpty(), isPublic = req?.isPublic ?: false, publicSlug = req?.publicSlug.orEmpty(),
            historyVisible = req?.historyVisible ?: true, topicsEnabled = req?.topicsEnabled ?: false,
            reactionsMode = req?.reactionsMode ?: "all", permissions = req?.permissions ?: ChatPermissionsDto(),
            unreadCount = unread,
            peerUserId = peer?.id.orEmpty(), peerUsername = peer?.username.orEmpty(),
            peerFirstName = peer?.profile?.firstName.orEmpty(), peerLastName = peer?.profile?.lastName.orEmpty(),
            peerAvatarUrl = peer?.profile?.avatarUri?.ifBlank { null }, peerAbout = peer?.profile?.about.orEmpty(),
        )
    }

    private fun messageDto(m: StubServer.Message) = MessageDto(
        m.id, m.chatId, m.senderId, m.body, m.createdAt, m.editedAt, m.replyTo, m.forwardFromMessageId, m.forwardFromChatId,
        m.mediaIds.mapNotNull { s.mediaFiles[it]?.dto }.map { AttachmentDto(it.id, it.originalName, it.mimeType, it.sizeBytes, it.downloadUrl) },
    )

    private fun event(type: String, chat: StubServer.Chat, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        s.broadcast(chat.members, buildJsonObject { put("type", type); put("chatId", chat.id); fill() })

    /** A new message that reached another member's open socket is delivered: the sender's devices are told. */
    private fun messageEvent(type: String, chat: StubServer.Chat, m: StubServer.Message) {
        val reached = event(type, chat) { put("message", kotlinx.serialization.json.Json.parseToJsonElement(s.encode(MessageDto.serializer(), messageDto(m)))) }
        if (type == "message.new" && (reached - m.senderId).isNotEmpty()) {
            s.broadcast(listOf(m.senderId), buildJsonObject { put("type", "message.delivered"); put("chatId", chat.id); put("messageId", m.id) })
        }
    }

    private fun chatRoute(method: String, seg: List<String>, r: RecordedRequest, me: StubServer.Account, body: (KSerializer<Any?>) -> Any?): String {
        @Suppress("UNCHECKED_CAST")
        fun <T> read(ser: KSerializer<T>): T = body(ser as KSerializer<Any?>) as T
        val chat = memberChat(seg[3], me)
        val action = seg.drop(4)
        fun message(id: String) = s.messageList.firstOrNull { it.id == id && it.chatId == chat.id && me.id !in it.hiddenFor }
            ?: throw HttpError(404, "Сообщение не найдено")
        return when {
            method == "GET" && action == listOf("messages") -> {
                val limit = r.requestUrl!!.queryParameter("limit")?.toIntOrNull() ?: 50
                val list = visible(chat, me.id).takeLast(limit.coerceIn(1, 500))
                val dto = chatDto(chat, me.id)
                s.encode(MessagesResponse.serializer(), MessagesResponse(
                    true, chat.id, list.map(::messageDto), dto.description, dto.isPublic, dto.publicSlug, dto.historyVisible,
                    dto.topicsEnabled, dto.reactionsMode, dto.permissions, chat.members.size, dto.peerUserId, dto.peerUsername,
                    dto.peerFirstName, dto.peerLastName, dto.peerAvatarUrl, null, dto.peerAbout,
                ))
            }
            method == "POST" && action == listOf("messages") -> {
                val b = read(SendMessageRequest.serializer())
                val mediaIds = b.mediaIds.orEmpty()
                if (b.body.isNullOrBlank() && mediaIds.isEmpty()) throw HttpError(400, "Пустое сообщение")
                if (mediaIds.any { it !in s.mediaFiles }) throw HttpError(400, "Файл не найден")
                if (chat.kind != "direct" && chat.createdBy != me.id && chat.request?.permissions?.sendMessages == false) {
                    throw HttpError(403, "Отправка сообщений запрещена")
                }
                val m = StubServer.Message(s.newId(), chat.id, me.id, b.body, s.now(), replyTo = b.replyToMessageId, mediaIds = mediaIds)
                s.messageList += m
                s.readMarks[chat.id to me.id] = m.id
                messageEvent("message.new", chat, m)
                s.encode(SendMessageResponse.serializer(), SendMessageResponse(true, messageDto(m)))
            }
            method == "POST" && action.size == 3 && action[0] == "messages" && action[2] == "edit" -> {
                val m = message(action[1])
                if (m.senderId != me.id) throw HttpError(403, "Можно изменять только свои сообщения")
                m.body = read(EditMessageRequest.serializer()).body
                m.editedAt = s.now()
                messageEvent("message.edited", chat, m)
                s.encode(SendMessageResponse.serializer(), SendMessageResponse(true, messageDto(m)))
            }
            method == "POST" && action.size == 3 && action[0] == "messages" && action[2] == "delete" -> {
                val m = message(action[1])
                if (read(DeleteMessageRequest.serializer()).forAll) {
                    if (m.senderId != me.id) throw HttpError(403, "Удалить у всех можно только свои сообщения")
                    s.messageList.remove(m)
                    event("message.deleted", chat) { put("messageId", m.id) }
                } else {
                    m.hiddenFor += me.id
                }
                ok
            }
            method == "POST" && action.size == 3 && action[0] == "messages" && action[2] == "forward" -> {
                val m = message(action[1])
                val target = memberChat(read(ForwardMessageRequest.serializer()).targetChatId, me)
                val copy = StubServer.Message(s.newId(), target.id, me.id, m.body, s.now(), forwardFromMessageId = m.id, forwardFromChatId = chat.id, mediaIds = m.mediaIds)
                s.messageList += copy
                messageEvent("message.new", target, copy)
                s.encode(SendMessageResponse.serializer(), SendMessageResponse(true, messageDto(copy)))
            }
            method == "POST" && action == listOf("read") -> {
                val id = read(ReadMessageRequest.serializer()).messageId ?: visible(chat, me.id).lastOrNull()?.id
                if (id != null) {
                    message(id)
                    s.readMarks[chat.id to me.id] = id
                    event("message.read", chat) { put("messageId", id); put("userId", me.id) }
                }
                ok
            }
            else -> throw HttpError(404, "Нет такого метода")
        }
    }

    private fun upload(r: RecordedRequest, me: StubServer.Account): String {
        // multipart/form-data: the one part's headers name the file and its type; its bytes follow.
        val boundary = r.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) throw HttpError(400, "Нужен multipart")
        val raw = r.body.readByteArray()
        val text = String(raw, Charsets.ISO_8859_1)
        val start = text.indexOf("--$boundary")
        val headersEnd = text.indexOf("\r\n\r\n", start)
        val end = text.indexOf("\r\n--$boundary", headersEnd)
        if (start < 0 || headersEnd < 0 || end < 0) throw HttpError(400, "Файл не найден в запросе")
        val headers = String(raw.copyOfRange(start, headersEnd), Charsets.UTF_8)
        val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "file"
        val mime = Regex("Content-Type: *([^\\r\\n]+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
        val bytes = raw.copyOfRange(headersEnd + 4, end)
        val id = s.newId()
        val dto = MediaDto(id, me.id, name, mime, bytes.size.toLong(), "${s.baseUrl}/api/v1/media/$id/download", s.now())
        s.mediaFiles[id] = StubServer.Media(dto, bytes)
        return s.encode(MediaUploadResponse.serializer(), MediaUploadResponse(true, dto))
    }

    // ------------------------------------------------------------------ Drive

    private fun tree(me: StubServer.Account) = s.storageTrees.getOrPut(me.id) { mutableListOf() }

    private fun used(me: StubServer.Account) = tree(me).filter { it.type == StorageEntryType.FILE }.sumOf { it.sizeBytes }

    private fun entryResponse(me: StubServer.Account, e: StorageEntry) =
        s.encode(StorageEntryResponse.serializer(), StorageEntryResponse(true, e, used(me), s.quotaBytes))

    private fun checkParent(me: StubServer.Account, parentId: String?) {
        if (parentId != null && tree(me).none { it.id == parentId && it.type == StorageEntryType.FOLDER }) throw HttpError(404, "Папка не найдена")
    }

    private fun storageRoute(method: String, seg: List<String>, me: StubServer.Account, body: (KSerializer<Any?>) -> Any?): String {
        @Suppress("UNCHECKED_CAST")
        fun <T> read(ser: KSerializer<T>): T = body(ser as KSerializer<Any?>) as T
        val entries = tree(me)
        val action = seg.drop(3)
        fun entry(id: String) = entries.firstOrNull { it.id == id } ?: throw HttpError(404, "Объект не найден")
        return when {
            method == "GET" && action == listOf("state") ->
                s.encode(StorageStateResponse.serializer(), StorageStateResponse(true, entries.toList(), used(me), s.quotaBytes))
            method == "POST" && action == listOf("folders") -> {
                val b = read(StorageFolderCreateRequest.serializer())
                if (b.name.isBlank()) throw HttpError(400, "Укажите название")
                checkParent(me, b.parentId)
                val e = StorageEntry(id = b.id, parentId = b.parentId, type = StorageEntryType.FOLDER, name = b.name.trim(), isSynced = true)
                entries.removeAll { it.id == b.id }
                entries += e
                entryResponse(me, e)
            }
            method == "POST" && action == listOf("files") -> {
                val b = read(StorageFileCreateRequest.serializer())
                checkParent(me, b.parentId)
                val m = s.mediaFiles[b.mediaFileId] ?: throw HttpError(404, "Файл не загружен")
                if (used(me) + m.bytes.size > s.quotaBytes) throw HttpError(413, "Недостаточно места")
                val kind = StorageFileKind.entries.firstOrNull { it.name.equals(b.fileKind, true) } ?: StorageFileKind.OTHER
                val e = StorageEntry(
                    id = b.id, parentId = b.parentId, type = StorageEntryType.FILE, name = b.name, mimeType = b.mimeType, fileKind = kind,
                    mediaFileId = m.dto.id, downloadUrl = m.dto.downloadUrl, sizeBytes = m.bytes.size.toLong(), isSynced = true,
                )
                entries.removeAll { it.id == b.id }
                entries += e
                entryResponse(me, e)
            }
            method == "POST" && action.size == 3 && action[0] == "entries" && action[2] == "rename" -> {
                val name = read(StorageRenameRequest.serializer()).name.trim()
                if (name.isBlank()) throw HttpError(400, "Укажите название")
                val e = entry(action[1]).copy(name = name, updatedAtEpochMillis = System.currentTimeMillis())
                entries.replaceAll { if (it.id == e.id) e else it }
                entryResponse(me, e)
            }
            method == "POST" && action.size == 3 && action[0] == "entries" && action[2] == "move" -> {
                val parentId = read(StorageMoveRequest.serializer()).parentId
                val moved = entry(action[1])
                checkParent(me, parentId)
                var p = parentId
                while (p != null) {
                    if (p == moved.id) throw HttpError(400, "Нельзя переместить папку в саму себя")
                    p = entries.firstOrNull { it.id == p }?.parentId
                }
                val e = moved.copy(parentId = parentId, updatedAtEpochMillis = System.currentTimeMillis())
                entries.replaceAll { if (it.id == e.id) e else it }
                entryResponse(me, e)
            }
            method == "POST" && action.size == 3 && action[0] == "entries" && action[2] == "delete" -> {
                val root = entry(action[1])
                val ids = mutableSetOf(root.id)
                do {
                    val more = entries.filter { it.parentId in ids && it.id !in ids }.map { it.id }
                    ids += more
                } while (more.isNotEmpty())
                entries.removeAll { it.id in ids }
                s.encode(StorageDeleteResponse.serializer(), StorageDeleteResponse(true, ids.toList(), used(me), s.quotaBytes))
            }
            else -> throw HttpError(404, "Нет такого метода")
        }
    }

    // ------------------------------------------------------------------ breathing and sync

    private fun breathing(me: StubServer.Account) = s.breathingData.getOrPut(me.id) { BreathingSettings() to mutableListOf() }

    private fun syncPush(b: SyncPushRequest, me: StubServer.Account): String {
        val applied = mutableListOf<SyncMutationResult>()
        val conflicts = mutableListOf<SyncConflict>()
        val folders = s.syncFolders.getOrPut(me.id) { mutableMapOf() }
        val pins = s.syncPins.getOrPut(me.id) { mutableMapOf() }
        for (m in b.mutations) {
            val key = "${me.id}/${m.mutationId}"
            val earlier = s.mutationResults[key]
            if (earlier != null) {
                applied += earlier.copy(alreadyApplied = true)
                continue
            }
            val entity = m.entity as? JsonObject
            val id = entity?.get("id")?.jsonPrimitive?.content
            if (entity == null || id.isNullOrBlank()) {
                conflicts += SyncConflict(m.mutationId, "invalid", m.entityType, null, "Нет id")
                continue
            }
            val rev = (s.syncRevisions[me.id] ?: 0) + 1
            val now = s.now()
            try {
                when (m.entityType to m.op) {
                    SyncEntityType.FOLDER to SyncOp.UPSERT -> {
                        val p = s.decode(FolderUpsertPayload.serializer(), entity)
                        folders[id] = Folder(id, p.title, p.sortOrder ?: folders.size, p.color, p.isSystem ?: false, rev, null, now)
                    }
                    SyncEntityType.FOLDER to SyncOp.DELETE ->
                        folders[id] = (folders[id] ?: throw HttpError(404, "Папка не найдена")).copy(rev = rev, deletedAt = now, updatedAt = now)
                    SyncEntityType.PIN to SyncOp.UPSERT -> {
                        val p = s.decode(PinUpsertPayload.serializer(), entity)
                        pins[id] = Pin(id, p.folderId, p.targetType, p.targetId, p.sortOrder ?: pins.size, rev, null, now)
                    }
                    else -> pins[id] = (pins[id] ?: throw HttpError(404, "Закреп не найден")).copy(rev = rev, deletedAt = now, updatedAt = now)
                }
            } catch (e: Exception) {
                conflicts += SyncConflict(m.mutationId, "invalid", m.entityType, id, e.message ?: "Неверные данные")
                continue
            }
            s.syncRevisions[me.id] = rev
            val result = SyncMutationResult(m.mutationId, m.entityType, m.op, id, rev, false)
            s.mutationResults[key] = result
            applied += result
        }
        return s.encode(SyncPushResponse.serializer(), SyncPushResponse(true, s.syncRevisions[me.id] ?: 0, applied, conflicts))
    }
}
