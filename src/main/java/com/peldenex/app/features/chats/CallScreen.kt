/*
 * Runs one LiveKit audio or video call on a Compose screen. It creates a room and a single
 * SurfaceViewRenderer, asks for the microphone permission (and, for video calls, the camera
 * permission), and joins the room only after the grant callback accepts them. A collector on the
 * room's event stream sets the connected flag, starts the call clock, and attaches or detaches the
 * renderer as remote video tracks come and go. The remembered flags for mic, camera, speaker,
 * error and elapsed seconds are shared by the permission callback, the event collector, the ticker
 * and the button handlers, and the layout reads them on recomposition. A DisposableEffect
 * disconnects and releases the room and the renderer when the screen leaves composition.
 */
package com.peldenex.app.features.chats

import android.Manifest
import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.peldenex.app.CallKind
import com.peldenex.app.CallState
import com.peldenex.app.ui.components.JedPhoneEnd
import com.peldenex.app.ui.components.JedVideocam
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexBgColor
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack as LKVideoTrack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the call described by call. onBack only navigates away, while onEnd is called after the
 * end button has tried to disconnect the room.
 */
@Composable
fun CallScreen(
    call: CallState,
    onBack: () -> Unit,
    onEnd: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Built from the application context and kept by remember, so recompositions reuse one room;
    // it is released only in the onDispose block below.
    val room = remember { LiveKit.create(context.applicationContext) }
    // One renderer serves the whole screen: each subscribed remote video track is added to it, and
    // the video layout hands this same instance to AndroidView.
    val renderer = remember { SurfaceViewRenderer(context) }

    var isConnected by remember { mutableStateOf(false) }
    var isMicEnabled by remember { mutableStateOf(true) }
    // The camera starts as on only for video calls; after a successful connect, the value the
    // participant reports replaces it.
    var isCamEnabled by remember { mutableStateOf(call.kind == CallKind.VIDEO) }
    var isSpeakerOn by remember { mutableStateOf(true) }
    // Holds this screen's own permission or media failure, shown as a line separate from
    // call.error.
    var callError by remember { mutableStateOf<String?>(null) }
    // Stays null until the Connected event; the ticker effect is keyed on it, so setting it starts
    // the clock.
    var callStartedAt by remember { mutableStateOf<Long?>(null) }
    var callSeconds by remember { mutableStateOf(0L) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val microphoneGranted = result["android.permission.RECORD_AUDIO"] == true
        val cameraGranted = result["android.permission.CAMERA"] == true

        // Both call kinds need the microphone; a denial stops here with an error and the room is
        // never connected.
        if (!microphoneGranted) {
            callError = "Нужен доступ к микрофону"
            return@rememberLauncherForActivityResult
        }
        // A camera denial blocks only video calls; for audio calls the camera is not requested, so
        // its entry is absent and ignored.
        if (call.kind == CallKind.VIDEO && !cameraGranted) {
            callError = "Нужен доступ к камере"
            return@rememberLauncherForActivityResult
        }

        // The room is joined and media enabled only after the grants. The flags are then read back from the
        // participant instead of assuming the calls took effect.
        scope.launch {
            try {
                room.connect(call.url, call.token)
                room.localParticipant.setMicrophoneEnabled(true)
                if (call.kind == CallKind.VIDEO) {
                    room.localParticipant.setCameraEnabled(true)
                }
                isMicEnabled = room.localParticipant.isMicrophoneEnabled
                isCamEnabled = room.localParticipant.isCameraEnabled
            } catch (e: Exception) {
                // Failures from connect or from enabling media all end up here; a null exception
                // message falls back to the fixed word.
                callError = "Не удалось включить медиа: ${e.message ?: "unknown"}"
            }
        }
    }

    // Keyed on the token: recompositions with the same token ask only once, while a new token
    // requests the permissions again and, through the callback, connects again.
    LaunchedEffect(call.token) {
        val required = if (call.kind == CallKind.VIDEO) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
        permissionLauncher.launch(required)
    }

    // The collect call suspends for as long as the composition lives and is cancelled when the
    // screen leaves, so events are read only while the UI exists.
    LaunchedEffect(room) {
        room.events.events.collect { event ->
            when (event) {
                is RoomEvent.Connected -> {
                    isConnected = true
                    // Wall-clock start that the ticker subtracts from; nothing else sets it.
                    callStartedAt = System.currentTimeMillis()
                }

                is RoomEvent.Disconnected -> {
                    isConnected = false
                }

                is RoomEvent.TrackSubscribed -> {
                    // Only video tracks reach the renderer; subscribed audio tracks fall through
                    // without action here.
                    if (event.track is LKVideoTrack) {
                        (event.track as LKVideoTrack).addRenderer(renderer)
                    }
                }

                is RoomEvent.TrackUnsubscribed -> {
                    if (event.track is LKVideoTrack) {
                        (event.track as LKVideoTrack).removeRenderer(renderer)
                    }
                }

                else -> Unit
            }
        }
    }

    // Keyed on Unit, so it runs once per composition. onDispose swallows disconnect errors so that
    // the room and the renderer are still both released afterwards.
    DisposableEffect(Unit) {
        room.initVideoRenderer(renderer)
        onDispose {
            try {
                room.disconnect()
            } catch (_: Exception) {
            }
            room.release()
            renderer.release()
        }
    }

    // Restarts whenever callStartedAt changes. Each tick recomputes from elapsed wall time instead
    // of counting up, so late ticks do not drift. For example, a start at 10_000 ms and a current
    // time of 75_500 ms give 65 seconds.
    LaunchedEffect(callStartedAt) {
        while (callStartedAt != null) {
            // Reads the state again inside the loop so a null seen between checks ends the loop
            // instead of being dereferenced.
            val startedAt = callStartedAt ?: break
            callSeconds = (System.currentTimeMillis() - startedAt) / 1000
            delay(1000)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PeldeNexBgColor)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory returns the remembered renderer, so the view attached to the tracks is the
        // one on screen. Audio calls get a static placeholder panel instead.
        if (call.kind == CallKind.VIDEO) {
            AndroidView(
                factory = { renderer },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(PeldeNexSurfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Text("Аудиозвонок", color = PeldeNexMuted)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The subtitle switches from the connecting text to the elapsed time only while
            // isConnected is true.
            PeldeNexTopBar(
                title = if (call.kind == CallKind.VIDEO) "Видеозвонок" else "Аудиозвонок",
                subtitle = if (isConnected) formatSeconds(callSeconds) else "Подключение...",
                navigationIcon = Icons.Filled.ArrowBack,
                onNavigationClick = onBack,
            )
            // The error passed in with the call and the local error show as separate lines, and
            // blank values are hidden.
            if (!call.error.isNullOrBlank()) {
                Text(call.error, color = PeldeNexMuted)
            }
            if (!callError.isNullOrBlank()) {
                Text(callError.orEmpty(), color = PeldeNexMuted)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(horizontal = 14.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    modifier = Modifier.size(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = PeldeNexSurfaceVariant,
                ) {
                    IconButton(
                        onClick = {
                            scope.launch {
                                try {
                                    // The new value comes from the current flag, and the flag is
                                    // updated only if the SDK call returns without throwing, so a
                                    // failure leaves the icon as it was.
                                    val next = !isMicEnabled
                                    room.localParticipant.setMicrophoneEnabled(next)
                                    isMicEnabled = next
                                } catch (_: Exception) {
                                }
                            }
                        },
                    ) {
                        Icon(
                            imageVector = if (isMicEnabled) Icons.Filled.Mic else Icons.Filled.MicOff,
                            contentDescription = "Микрофон",
                        )
                    }
                }

                Surface(
                    modifier = Modifier.size(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = PeldeNexSurfaceVariant,
                ) {
                    // The speaker goes through the system AudioManager rather than the room, and
                    // each click sets communication mode again. If the service lookup returns
                    // null, only the local flag and the icon change.
                    IconButton(
                        onClick = {
                            val audioManager = context.getSystemService(AudioManager::class.java)
                            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
                            val next = !isSpeakerOn
                            audioManager?.isSpeakerphoneOn = next
                            isSpeakerOn = next
                        },
                    ) {
                        Icon(
                            imageVector = if (isSpeakerOn) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                            contentDescription = "Динамик",
                        )
                    }
                }

                // The camera toggle and the flip button exist only for video calls.
                if (call.kind == CallKind.VIDEO) {
                    Surface(
                        modifier = Modifier.size(46.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = PeldeNexSurfaceVariant,
                    ) {
                        IconButton(
                            onClick = {
                                scope.launch {
                                    try {
                                        // Same pattern as the mic toggle: the flag changes only
                                        // after setCameraEnabled succeeds.
                                        val next = !isCamEnabled
                                        room.localParticipant.setCameraEnabled(next)
                                        isCamEnabled = next
                                    } catch (_: Exception) {
                                    }
                                }
                            },
                        ) {
                            Icon(
                                imageVector = if (isCamEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                                contentDescription = "Камера",
                            )
                        }
                    }

                    Surface(
                        modifier = Modifier.size(46.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = PeldeNexSurfaceVariant,
                    ) {
                        IconButton(
                            onClick = {
                                switchCamera(room)
                            },
                        ) {
                            Icon(
                                imageVector = JedVideocam,
                                contentDescription = "Перевернуть камеру",
                            )
                        }
                    }
                }

                // A weighted spacer pushes the end-call button to the far edge of the row.
                Spacer(Modifier.weight(1f))

                Surface(
                    modifier = Modifier.size(60.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = PeldeNexAccent,
                ) {
                    // Disconnect errors are swallowed so onEnd always runs; the room itself is
                    // released later by onDispose.
                    IconButton(
                        onClick = {
                            try {
                                room.disconnect()
                            } catch (_: Exception) {
                            }
                            onEnd()
                        },
                    ) {
                        Icon(
                            imageVector = JedPhoneEnd,
                            contentDescription = "Завершить звонок",
                        )
                    }
                }
            }
        }
    }
}

/**
 * Minutes are not capped at 59, so 3725 seconds gives "62:05" and 0 gives "00:00".
 */
private fun formatSeconds(total: Long): String {
    val m = total / 60
    val s = total % 60
    return "%02d:%02d".format(m, s)
}

/**
 * Takes the first published track that is a LocalVideoTrack and skips publications without a
 * track. If there is none, for example before the camera is published, the call does nothing.
 */
private fun switchCamera(room: Room) {
    val videoTrack = room.localParticipant.videoTrackPublications
        .mapNotNull { it.second }
        .filterIsInstance<LocalVideoTrack>()
        .firstOrNull()
    videoTrack?.switchCamera()
}
