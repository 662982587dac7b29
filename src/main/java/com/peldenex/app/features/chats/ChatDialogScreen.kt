/*
 * Shows one conversation: a top bar with call buttons, the message list with attachments and
 * delivery marks, a long-press action card, a reply or edit strip, a voice recording indicator and
 * the composer. Every change to the data leaves through callbacks such as onSend, onAttach,
 * onDelete and onForward. The screen itself holds only the composer text, the action card state,
 * the shared player state and the recording state. One MediaPlayer is shared by the audio and
 * circle handlers, so starting one kind of media clears the state of the other. Recording follows
 * a fixed sequence: startRecording, then a 100 ms timer loop, then stopRecording, which is called
 * on release, at the time limit or when the app is stopped.
 */
package com.peldenex.app.features.chats

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.peldenex.app.CallKind
import com.peldenex.app.core.toShortDateTime
import com.peldenex.app.data.AttachmentDto
import com.peldenex.app.data.ChatDto
import com.peldenex.app.data.LocalMessageState
import com.peldenex.app.data.MessageDto
import com.peldenex.app.ui.components.PeldeNexError
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTextField
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexCard
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant
import kotlinx.coroutines.delay
import java.io.File

/** The longest voice message; recording stops and sends at this length. */
private const val VoiceLimitMs = 60_000L

/**
 * deliveredIds and readIds decide the ticks shown under your own messages. onSend receives a
 * callback that clears the composer, so the text stays in place until the caller calls it. A
 * non-null editMessage fills the composer with that message's text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatDialogScreen(
    chat: ChatDto?,
    myId: String,
    authToken: String?,
    messages: List<MessageDto>,
    chats: List<ChatDto>,
    replyToMessage: MessageDto?,
    editMessage: MessageDto?,
    peerActivity: String?,
    deliveredIds: Set<String>,
    readIds: Set<String>,
    error: String?,
    onBack: () -> Unit,
    onSend: (text: String, onSent: () -> Unit) -> Unit,
    onReply: (MessageDto?) -> Unit,
    onEdit: (MessageDto?) -> Unit,
    onDelete: (MessageDto, forAll: Boolean) -> Unit,
    onForward: (MessageDto, targetChatId: String) -> Unit,
    onAttach: (List<Attachment>) -> Unit,
    onRetry: (String) -> Unit,
    onActivity: (ChatActivity) -> Unit,
    onCall: (CallKind) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var text by remember { mutableStateOf("") }
    val actionMessage = remember { mutableStateOf<MessageDto?>(null) }
    var forwarding by remember { mutableStateOf(false) }
    // The auth headers are built once per composition. They are an empty map when there is no
    // token, and the same map goes to image loading and to both media toggles.
    val headers = authToken?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()
    val listState = rememberLazyListState()
    // The effect is keyed on the message count only. It jumps to the newest message when messages
    // are added or removed, but not when a message is edited in place.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    // Entering edit mode replaces the composer text with the message's plain text. Leaving edit
    // mode does not clear the text here; the strip's close button does that.
    LaunchedEffect(editMessage) { editMessage?.let { text = stripRichTextToPlainText(it.body) } }

    // Audio and circle players: one of them plays at a time.
    val audioPlayer = remember { MediaPlayer() }
    // Maps each downloaded attachment url to its cached file for as long as the screen stays
    // composed, so replaying a voice message does not download it again.
    val audioCache = remember { HashMap<String, File>() }
    val activeCircleUrl = remember { mutableStateOf("") }
    val activeCircleIsPlaying = remember { mutableStateOf(false) }
    val activeCirclePositionMs = remember { mutableLongStateOf(0L) }
    val activeCircleDurationMs = remember { mutableLongStateOf(0L) }
    val activeCircleIsMuted = remember { mutableStateOf(false) }
    val activeCircleOriginalName = remember { mutableStateOf("") }
    val activeCircleTitle = remember { mutableStateOf("") }
    val activeCircleMeta = remember { mutableStateOf("") }
    val activeCircleHeaders = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val audioPreparing = remember { mutableStateOf(false) }
    val activeAudioUrl = remember { mutableStateOf("") }
    val activeAudioIsPlaying = remember { mutableStateOf(false) }
    val activeAudioHeaders = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val activeAudioPositionMs = remember { mutableLongStateOf(0L) }
    val activeAudioDurationMs = remember { mutableLongStateOf(0L) }
    val activeAudioTitle = remember { mutableStateOf("") }
    val activeAudioMeta = remember { mutableStateOf("") }
    val activeAudioSpeed = remember { mutableStateOf(1f) }
    // remember builds the handler once with all the shared player state, the scope and the
    // context. Each tap then passes only the url, the headers, the title and the time text.
    val toggleAudio = remember {
        AudioToggleHandler(
            audioCache, scope, audioPlayer, activeCircleUrl, activeCircleIsPlaying, activeCirclePositionMs, activeCircleDurationMs,
            activeCircleIsMuted, activeCircleOriginalName, activeCircleTitle, activeCircleMeta, activeCircleHeaders, audioPreparing,
            activeAudioUrl, activeAudioIsPlaying, activeAudioHeaders, activeAudioPositionMs, activeAudioDurationMs, activeAudioTitle,
            activeAudioMeta, activeAudioSpeed, context,
        )
    }
    // Unlike the audio handler, the circle handler gets neither a coroutine scope nor a context.
    val toggleCircle = remember {
        CircleToggleHandler(
            activeAudioUrl, audioPlayer, activeAudioIsPlaying, activeAudioHeaders, activeAudioPositionMs, activeAudioDurationMs,
            activeCircleUrl, activeCircleOriginalName, activeCircleTitle, activeCircleMeta, activeCircleHeaders, activeCirclePositionMs,
            activeCircleDurationMs, activeCircleIsMuted, activeCircleIsPlaying,
        )
    }
    // The player is remembered once, so this effect starts once and is disposed only when the
    // screen leaves composition.
    DisposableEffect(audioPlayer) { AudioPlayerDisposable(audioPlayer) }

    // Voice messages: recorded while the microphone is held, sent on release.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // It is reset to null on every stop; while it is null, stopAudioRecording builds the URI from
    // recordFile.
    val recordUri = remember { mutableStateOf<Uri?>(null) }
    val recordFile = remember { mutableStateOf<File?>(null) }
    val audioElapsedMs = remember { mutableLongStateOf(0L) }
    val isAudioRecording = remember { mutableStateOf(false) }
    val audioLocked = remember { mutableStateOf(false) }
    val showVideoRecorder = remember { mutableStateOf(false) }
    val isVideoRecording = remember { mutableStateOf(false) }
    val videoLocked = remember { mutableStateOf(false) }
    val videoOutputFile = remember { mutableStateOf<File?>(null) }
    // Wraps stopAudioRecording with the screen's recording state. With true it hands the file to
    // onAttach; with false it deletes the file.
    val stopRecording = { send: Boolean ->
        stopAudioRecording(onAttach, recorder, recordUri, recordFile, audioElapsedMs, isAudioRecording, audioLocked, send)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // A recording still running when the lifecycle reaches ON_STOP, for example when the app goes
    // to the background, is stopped and discarded, not sent. The observer is added first and then
    // handed to RecordingDisposable together with the recording and video state.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && isAudioRecording.value) stopRecording(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RecordingDisposable(
            lifecycleOwner, observer, isAudioRecording, onAttach, recorder, recordUri, recordFile, audioElapsedMs, audioLocked,
            showVideoRecorder, isVideoRecording, videoLocked, videoOutputFile,
        )
    }
    // The permission result is ignored. On the first press the screen only asks for the
    // permission, and the user must press again once it is granted.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Returns true only when a recording really started; the press handler uses this result to
    // decide whether to wait for the release.
    val startRecording: () -> Boolean = start@{
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return@start false
        }
        // The temporary file is created before the recorder so that a failed setup can delete it.
        val file = File.createTempFile("voice_", ".m4a", context.cacheDir)
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder needs this exact order: source, output format, encoder, output file,
        // prepare, start. Calls out of order throw IllegalStateException.
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
        } catch (_: Exception) {
            r.release()
            file.delete()
            return@start false
        }
        // The state is set only after start() succeeds. Setting isAudioRecording starts the timer
        // effect below and shows the recording row.
        recorder.value = r
        recordFile.value = file
        isAudioRecording.value = true
        onActivity(ChatActivity.RecordingAudio)
        true
    }
    // The loop counts 100 ms ticks, not clock time. After about 600 ticks the count reaches 60,000
    // ms, and stopRecording(true) sends the file and clears isAudioRecording. That ends the loop,
    // and the later release finds nothing left to stop.
    LaunchedEffect(isAudioRecording.value) {
        while (isAudioRecording.value) {
            delay(100)
            audioElapsedMs.longValue += 100
            if (audioElapsedMs.longValue >= VoiceLimitMs) stopRecording(true)
        }
    }

    // A cancelled picker returns null and nothing is attached. A picked document is sent to
    // onAttach as a one-item list.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onAttach(listOf(attachmentOf(context, uri)))
    }

    // imePadding keeps the composer above the on-screen keyboard.
    Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding().padding(horizontal = 12.dp)) {
        // The peer's activity label takes precedence over presence. An offline peer or an unknown
        // status shows no subtitle, and a null chat shows the fallback title.
        PeldeNexTopBar(
            title = chat?.let(::chatTitle) ?: "Чат",
            subtitle = chatActivityLabel(peerActivity) ?: chat?.peerOnline?.let { if (it) "в сети" else null },
            navigationContent = { IconButton(onClick = onBack, content = backIcon) },
            actions = {
                IconButton(onClick = { onCall(CallKind.AUDIO) }, content = audioCallIcon)
                IconButton(onClick = { onCall(CallKind.VIDEO) }, content = videoCallIcon)
            },
        )
        PeldeNexError(error)
        // weight(1f) lets the list fill all the space between the top bar and the bars below it.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Items are looked up by index in messages. The key function is built from the id
            // selector, so item state follows the message itself rather than its position in the
            // list.
            items(messages.size, key = ItemKeyFunction({ it.id }, messages), contentType = ItemContentTypeFunction(NullKeyFunction, messages)) { index ->
                val m = messages[index]
                // own decides the bubble's side and colour, whether ticks are shown and which
                // actions appear in the card.
                val own = m.sender_id == myId
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
                    Column(
                        Modifier.widthIn(max = 300.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (own) PeldeNexSurfaceVariant else PeldeNexCard)
                            .combinedClickable(onLongClick = { ActionMessageSetter(actionMessage)(m); forwarding = false }) { }
                            .padding(10.dp),
                    ) {
                        if (m.forward_from_message_id != null) Text("Пересланное сообщение", color = PeldeNexMuted, style = MaterialTheme.typography.labelSmall)
                        // A reply preview appears only when the replied-to message is among the
                        // loaded messages; otherwise nothing is shown.
                        m.reply_to_message_id?.let { id -> messages.firstOrNull { it.id == id } }?.let { replied ->
                            Text("↪ " + messagePreviewText(replied.body, replied.attachments), color = PeldeNexMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // An attachment shows a pause icon only when its url is the active one and
                        // that player is playing. For circles, originalName is passed both as the
                        // name and as the title.
                        m.attachments.forEach { a ->
                            AttachmentView(a, headers, activeAudioUrl.value == a.downloadUrl && activeAudioIsPlaying.value,
                                activeCircleUrl.value == a.downloadUrl && activeCircleIsPlaying.value,
                                onAudio = { toggleAudio(a.downloadUrl, headers, a.originalName, m.created_at?.toShortDateTime().orEmpty()) },
                                onCircle = { toggleCircle(a.downloadUrl, a.originalName, headers, a.originalName, m.created_at?.toShortDateTime().orEmpty()) })
                        }
                        // Rich text is reduced to plain text. Messages that carry only attachments
                        // have a blank body, so no text line is shown for them.
                        val body = stripRichTextToPlainText(m.body)
                        if (body.isNotBlank()) Text(body, color = PeldeNexOnSurface)
                        // SENDING shows the upload percentage, or 0 when it is unknown. FAILED
                        // shows the error and a retry link that calls onRetry with the id. A null
                        // state means an ordinary message, which shows its time and ticks.
                        when (m.localState) {
                            LocalMessageState.SENDING -> Text("Отправка… ${m.localProgress ?: 0}%", color = PeldeNexMuted, style = MaterialTheme.typography.labelSmall)
                            LocalMessageState.FAILED -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                PeldeNexError(m.localError ?: "Не отправлено")
                                Text("Повторить", Modifier.clickable { onRetry(m.id) }, color = PeldeNexAccent, style = MaterialTheme.typography.labelLarge)
                            }
                            null -> {
                                val time = m.created_at?.toShortDateTime().orEmpty() + if (m.edited_at != null) " · изменено" else ""
                                // Example for your own message: id found only in deliveredIds
                                // gives " ✓✓" in the muted colour, id found in readIds gives " ✓✓"
                                // in the accent colour, and neither gives " ✓". Messages from
                                // others get no ticks.
                                val ticks = when {
                                    !own -> ""
                                    m.id in readIds || m.id in deliveredIds -> " ✓✓"
                                    else -> " ✓"
                                }
                                Text(time + ticks, color = if (m.id in readIds) PeldeNexAccent else PeldeNexMuted, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }

        // The mini player bar is shown while an audio url is active. Closing it pauses the player
        // and clears the url and playing flag, but keeps the title and position state.
        if (activeAudioUrl.value.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(activeAudioTitle.value, Modifier.weight(1f), color = ChatComposerPrimaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton(onClick = {
                    if (activeAudioIsPlaying.value) runCatching { audioPlayer.pause() }
                    activeAudioIsPlaying.value = false
                    activeAudioUrl.value = ""
                }, content = closePlayerIcon)
            }
        }
        // close resets both the selected message and the forwarding flag, so the next long press
        // starts fresh.
        actionMessage.value?.let { m ->
            val close = { actionMessage.value = null; forwarding = false }
            PeldeNexSectionCard(title = if (forwarding) "Переслать в…" else null) {
                if (forwarding) {
                    // Every chat in the list is offered as a forwarding target, and picking one
                    // forwards the message and closes the card.
                    chats.forEach { target -> PeldeNexGhostButton(chatTitle(target)) { onForward(m, target.id); close() } }
                } else {
                    PeldeNexGhostButton("Копировать") { CopyMessageAction(clipboard)(m); close() }
                    PeldeNexGhostButton("Ответить") { onReply(m); close() }
                    // Editing is offered only for your own messages that have no attachments.
                    if (m.sender_id == myId && m.attachments.isEmpty()) PeldeNexGhostButton("Изменить") { onEdit(m); close() }
                    // This button only switches the card to the target list and does not close it;
                    // Cancel still closes it.
                    PeldeNexGhostButton("Переслать") { forwarding = true }
                    PeldeNexGhostButton("Удалить у меня") { onDelete(m, false); close() }
                    // Deleting for everyone is offered only for your own messages.
                    if (m.sender_id == myId) PeldeNexGhostButton("Удалить у всех") { onDelete(m, true); close() }
                }
                PeldeNexGhostButton("Отмена") { close() }
            }
        }

        (editMessage ?: replyToMessage)?.let { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When both are set, the edit takes precedence over the reply in this strip.
                Text(
                    (if (editMessage != null) "Изменение: " else "Ответ: ") + messagePreviewText(m.body, m.attachments),
                    Modifier.weight(1f), color = ChatComposerSecondaryText, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Closing an edit also clears the composer text, since that text was filled from
                // the edited message. Closing a reply keeps what the user has typed.
                IconButton(onClick = { if (editMessage != null) { onEdit(null); text = "" } else onReply(null) }, content = closeIcon)
            }
        }
        if (isAudioRecording.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Example: 75,300 ms gives 75 s, which shows as "Запись 1:15".
                val seconds = audioElapsedMs.longValue / 1000
                Text("Запись %d:%02d".format(seconds / 60, seconds % 60), color = ChatComposerPrimaryText)
                recordingLimitLabel()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The picker accepts any MIME type.
            IconButton(onClick = { picker.launch(arrayOf("*/*")) }, content = attachFileIcon)
            PeldeNexTextField(
                value = text,
                onValueChange = { text = it; if (it.isNotBlank()) onActivity(ChatActivity.Typing) },
                label = "Сообщение",
                modifier = Modifier.weight(1f),
                singleLine = false,
            )
            // The send button replaces the microphone only while the composer text is non-blank.
            if (text.isNotBlank()) {
                IconButton(onClick = { onSend(text) { text = "" } }, content = sendIcon)
            } else {
                Box(
                    Modifier.size(48.dp).pointerInput(Unit) {
                        // The press starts recording. tryAwaitRelease then suspends until the
                        // finger is lifted or the gesture is cancelled, and its result is ignored.
                        // The file is sent only if the recording is still running, because the
                        // time limit or ON_STOP may already have stopped it.
                        detectTapGestures(onPress = {
                            if (startRecording()) {
                                tryAwaitRelease()
                                if (isAudioRecording.value) stopRecording(true)
                            }
                        })
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Mic, "Голосовое сообщение", tint = ChatComposerPrimaryText)
                }
            }
        }
    }
}

/** One attachment by its kind: a picture, a voice or audio file, a circle video, or any other file. */
@Composable
private fun AttachmentView(
    a: AttachmentDto,
    headers: Map<String, String>,
    audioPlaying: Boolean,
    circlePlaying: Boolean,
    onAudio: () -> Unit,
    onCircle: () -> Unit,
) {
    // Names and types are lowercased before the kind checks. The checks run in order: circle, then
    // audio, then image, so the first kind that matches wins.
    val name = a.originalName.lowercase()
    val mime = a.mimeType.lowercase()
    when {
        isCircleVideoAttachment(name, mime) -> Row(Modifier.clickable(onClick = onCircle), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (circlePlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (circlePlaying) "Пауза" else "Смотреть", tint = PeldeNexAccent)
            Text("Кружок", color = PeldeNexOnSurface)
        }
        isAudioAttachment(name, mime) -> Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onAudio) {
                Icon(if (audioPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (audioPlaying) "Пауза" else "Слушать", tint = PeldeNexAccent)
            }
            Text(a.originalName, color = PeldeNexOnSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The image request carries the same auth headers as the other downloads.
        mime.startsWith("image/") -> AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(a.downloadUrl).apply { headers.forEach { (k, v) -> addHeader(k, v) } }.build(),
            contentDescription = a.originalName,
            modifier = Modifier.size(200.dp).clip(RoundedCornerShape(8.dp)),
        )
        else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Filled.InsertDriveFile, null, tint = PeldeNexMuted)
            Text("${a.originalName} · ${formatSize(a.sizeBytes)}", color = PeldeNexOnSurface)
        }
    }
}

/**
 * Example: 500 gives "500 Б", 1,536 gives "1 КБ" by integer division, and 1,572,864 gives "1.5
 * МБ". The decimal separator follows the default locale.
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1_048_576 -> "%.1f МБ".format(bytes / 1_048_576.0)
    bytes >= 1024 -> "${bytes / 1024} КБ"
    else -> "$bytes Б"
}
