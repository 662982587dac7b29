/*
 * Turns breathing-session phase changes and breath pulses into sound, speech and vibration cues.
 * Public calls record state on the caller's thread and then queue work on the single-task scope.
 * Each phase change updates the ambient loop, plays a tone, speaks a phrase and vibrates, in that
 * order. Ambient loops are synthesized PCM tracks that are built only when their setting is on and
 * are then kept for reuse. Text-to-speech is created on the main thread and speaks only after its
 * init callback reports success, and release() must come last because it cancels the scope and
 * frees every player.
 */
package com.peldenex.app.features.tools

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import com.peldenex.app.BreathingSettings
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BreathingAudioEngine(context: Context) {
    private val appContext = context.applicationContext
    // One task at a time, in launch order: a later phase or settings change always lands last.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built on first use at volume 80 of ToneGenerator's 0–100 range; if the constructor throws,
     * this stays null and every tone call becomes a no-op through the safe calls.
     */
    private val toneGenerator: ToneGenerator? by lazy {
        runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()
    }
    /**
     * On API 31 and later the default vibrator comes from VibratorManager; older versions use the
     * deprecated vibrator service. A missing service leaves this null.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    private var currentSettings: BreathingSettings = BreathingSettings()
    private var currentPhase: BreathingPhase? = null
    private var breathingTrack: AudioTrack? = null
    private var retentionTrack: AudioTrack? = null
    /**
     * Points at breathingTrack, at retentionTrack or at nothing, and owns no player of its own, so
     * stopAmbient only stops it while release frees the two tracks.
     */
    private var currentLoop: AudioTrack? = null
    private var textToSpeech: TextToSpeech? = null
    private var ttsReady: Boolean = false
    /**
     * Null means no breath cue has played yet in the current breathing phase.
     */
    private var lastBreathCueInhale: Boolean? = null

    fun updateSettings(settings: BreathingSettings) {
        // Stored at once so onBreathingPulse sees the new flags immediately; building resources
        // and switching the loop run later on the scope.
        currentSettings = settings
        scope.launch {
            ensureResourcesForSettings()
            currentPhase?.let { updateAmbientForPhase(it) }
        }
    }

    /**
     * A repeated report of the same phase is ignored, so no cue fires twice; clearing
     * lastBreathCueInhale lets the first pulse of the new phase beep in either direction.
     */
    fun onPhaseChanged(phase: BreathingPhase) {
        if (currentPhase == phase) return
        currentPhase = phase
        lastBreathCueInhale = null
        scope.launch {
            updateAmbientForPhase(phase)
            playTransitionCue(phase)
            speakPhase(phase)
            vibratePhase(phase)
        }
    }

    fun onBreathingPulse(inhale: Boolean) {
        if (currentPhase != BreathingPhase.BREATHING || !currentSettings.breathSoundsEnabled) return
        // Only a change of direction beeps: pulses true, true, false give two beeps.
        if (lastBreathCueInhale == inhale) return
        lastBreathCueInhale = inhale
        scope.launch {
            val tone = if (inhale) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_BEEP
            runCatching { toneGenerator?.startTone(tone, 90) }
        }
    }

    fun release() {
        // Cancelled first so that queued tasks do not start, and so that pending text-to-speech
        // posts see an inactive scope.
        scope.cancel()
        stopAmbient()
        runCatching { breathingTrack?.release() }
        breathingTrack = null
        runCatching { retentionTrack?.release() }
        retentionTrack = null
        runCatching { toneGenerator?.release() }
        runCatching { textToSpeech?.stop() }
        runCatching { textToSpeech?.shutdown() }
        textToSpeech = null
        ttsReady = false
    }

    private fun updateAmbientForPhase(phase: BreathingPhase) {
        ensureResourcesForSettings()
        val nextLoop = when (phase) {
            BreathingPhase.BREATHING -> if (currentSettings.phaseMusicEnabled) breathingTrack else null
            BreathingPhase.RETENTION, BreathingPhase.RECOVERY_HOLD ->
                if (currentSettings.retentionMusicEnabled) retentionTrack else null
            BreathingPhase.PAUSED, BreathingPhase.COMPLETE -> null
        }
        // RETENTION to RECOVERY_HOLD resolves to retentionTrack both times, so the loop keeps
        // playing without a restart; turning the setting off yields null, and the loop stops.
        if (nextLoop === currentLoop) return
        stopAmbient()
        currentLoop = nextLoop
        runCatching { currentLoop?.play() }
    }

    private fun stopAmbient() {
        currentLoop?.let {
            runCatching { it.pause() }
            runCatching { it.flush() }
            runCatching { it.stop() }
            // Rewinds the static buffer so that a later play() of this track starts from its data
            // again.
            runCatching { it.reloadStaticData() }
        }
        currentLoop = null
    }

    private fun playTransitionCue(phase: BreathingPhase) {
        if (!currentSettings.sounds) return
        when (phase) {
            BreathingPhase.BREATHING -> runCatching { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 100) }
            BreathingPhase.RETENTION -> runCatching { toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP2, 120) }
            BreathingPhase.RECOVERY_HOLD -> runCatching { toneGenerator?.startTone(ToneGenerator.TONE_PROP_PROMPT, 150) }
            BreathingPhase.PAUSED -> Unit
            BreathingPhase.COMPLETE -> runCatching { toneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 280) }
        }
    }

    private fun speakPhase(phase: BreathingPhase) {
        if (!currentSettings.voiceGuidance || !ttsReady) return
        val text = when (phase) {
            BreathingPhase.BREATHING -> "Дышим"
            BreathingPhase.RETENTION -> "Задерживаем дыхание"
            BreathingPhase.RECOVERY_HOLD -> "Делаем глубокий вдох"
            BreathingPhase.PAUSED -> null
            BreathingPhase.COMPLETE -> "Сессия завершена"
        } ?: return
        // Speech runs on the main thread, where the engine is created; QUEUE_FLUSH cuts off any
        // phrase still playing, and the utterance id carries the phase name.
        mainHandler.post {
            runCatching {
                textToSpeech?.speak(
                    text,
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "breathing_phase_${phase.name}",
                )
            }
        }
    }

    private fun ensureResourcesForSettings() {
        if (currentSettings.phaseMusicEnabled && breathingTrack == null) {
            // A failed build leaves the field null, so it is tried again on the next settings or
            // phase update.
            breathingTrack = runCatching { createLoopTrack(baseFrequency = 174.0, pulseFrequency = 348.0, amplitude = 0.22) }.getOrNull()
        }
        if (currentSettings.retentionMusicEnabled && retentionTrack == null) {
            retentionTrack = runCatching { createLoopTrack(baseFrequency = 110.0, pulseFrequency = 220.0, amplitude = 0.18) }.getOrNull()
        }
        if (currentSettings.voiceGuidance && textToSpeech == null) {
            mainHandler.post {
                // Several posts can be queued before the first one runs, so this check on the main
                // thread makes sure only one engine is created, and none after release.
                if (textToSpeech != null || !scope.isActive) return@post
                textToSpeech = runCatching {
                    TextToSpeech(appContext) { status ->
                        if (status == TextToSpeech.SUCCESS) {
                            // The only place ttsReady turns true; phases that arrive before init
                            // finishes, or after it fails, are not spoken.
                            ttsReady = true
                            runCatching { textToSpeech?.language = Locale("ru", "RU") }
                            runCatching { textToSpeech?.setSpeechRate(0.92f) }
                            runCatching { textToSpeech?.setPitch(0.95f) }
                        }
                    }
                }.getOrNull()
            }
        }
    }

    private fun vibratePhase(phase: BreathingPhase) {
        if (!currentSettings.vibration) return
        val duration = when (phase) {
            BreathingPhase.BREATHING -> 30L
            BreathingPhase.RETENTION -> 45L
            BreathingPhase.RECOVERY_HOLD -> 60L
            // PAUSED still vibrates even though it gets no tone and no speech.
            BreathingPhase.PAUSED -> 20L
            BreathingPhase.COMPLETE -> 120L
        }
        vibrate(duration)
    }

    private fun vibrate(durationMs: Long) {
        // Returns without vibrating when no vibrator service was found or the device has no
        // vibrator.
        val target = vibrator ?: return
        if (!target.hasVibrator()) return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                target.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                target.vibrate(durationMs)
            }
        }
    }

    // Synthesizes a two-second, endlessly looping static track of two mixed sines under a slow envelope.
    private fun createLoopTrack(
        baseFrequency: Double,
        pulseFrequency: Double,
        amplitude: Double,
    ): AudioTrack {
        val sampleRate = 22_050
        val durationSeconds = 2
        // 22,050 × 2 gives 44,100 samples, and the static buffer then takes 88,200 bytes.
        val sampleCount = sampleRate * durationSeconds
        val buffer = ShortArray(sampleCount)
        for (index in buffer.indices) {
            val t = index.toDouble() / sampleRate
            // One envelope cycle per two seconds: 0.55 at t = 0, 1.0 at 0.5 s, 0.10 at 1.5 s, and
            // back to 0.55 at the loop's end.
            val envelope = 0.55 + sin((t / durationSeconds) * 2 * PI) * 0.45
            // Over two seconds, 174 Hz makes 348 whole cycles and 348 Hz makes 696; 110 Hz and 220
            // Hz are whole too, so the wave wraps without a jump.
            val sample = sin(2 * PI * baseFrequency * t) * 0.7 +
                sin(2 * PI * pulseFrequency * t) * 0.3
            // The mixed sine peaks at 1.0 and the envelope is at most 1, so with amplitude 0.22
            // the largest value is about 0.22 × 32767 ≈ 7208; coerceIn only matters for larger
            // amplitudes.
            val value = (sample * envelope * Short.MAX_VALUE * amplitude).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            buffer[index] = value.toShort()
        }
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(buffer.size * Short.SIZE_BYTES)
            .build()
            .apply {
                write(buffer, 0, buffer.size)
                // A loop count of −1 repeats from frame 0 to the end frame with no limit, until
                // stop.
                setLoopPoints(0, buffer.size, -1)
            }
    }
}
