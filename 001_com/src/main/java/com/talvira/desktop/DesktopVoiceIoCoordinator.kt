/*
 * Coordinates desktop microphone and speaker use. It tracks the device list and the saved choices,
 * runs a timed microphone level test and a speaker test, and records one voice draft at a time
 * into an owner-only temp folder. Every public operation takes the coordinator's monitor, and
 * every state change made from a backend callback or timer does too. Each capture or output
 * attempt is tagged with a generation number, so callbacks from an earlier attempt do nothing. A
 * recording goes from startRecording through finalizeRecording, which validates the file as
 * Opus/Ogg, to finalizedVoicePreview or finalizedVoiceCommand, which re-check its hash before
 * handing it out. Each change replaces the DesktopVoiceIoState and pushes it to the onState
 * listener.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.VoiceOpusOggV1
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.Mixer
import kotlin.math.sin
import kotlin.math.sqrt

private const val MaxEnumeratedAudioDevices = 64

internal const val DESKTOP_AUDIO_DEVICE_FAST_POLL_MILLIS = 2_000L
internal const val DESKTOP_AUDIO_DEVICE_STABLE_POLL_MILLIS = 30_000L
internal const val DESKTOP_AUDIO_DEVICE_FAST_STABLE_SAMPLES = 3
/**
 * applySnapshot falls back to the same literal "system-default" when a saved key is missing from
 * the device list, so the two values must stay equal.
 */
internal const val SystemDefaultAudioDeviceKey = "system-default"
private const val CaptureCleanupError =
    "Не удалось освободить устройство записи; закройте приложение перед повторной попыткой"

/**
 * Builds a snapshot whose capture and playback lists each hold only the system-default entry.
 */
internal fun defaultSnapshot(): DesktopAudioDeviceSnapshot =
    DesktopAudioDeviceSnapshot(
        capture = listOf(
            defaultDevice(DesktopAudioDeviceKind.Capture),
        ),
        playback = listOf(
            defaultDevice(DesktopAudioDeviceKind.Playback),
        ),
    )

internal fun defaultDevice(kind: DesktopAudioDeviceKind): DesktopAudioDevice =
    DesktopAudioDevice(
        SystemDefaultAudioDeviceKey,
        "Системный по умолчанию",
        kind,
        systemDefault = true,
    )

internal fun stableAudioKey(
    kind: DesktopAudioDeviceKind,
    info: Mixer.Info,
): String {
    // Fields are joined with a NUL separator so that names "ab"+"c" and "a"+"bc" cannot form the
    // same descriptor. The kind is included so a capture mixer and a playback mixer with identical
    // info get different keys.
    val descriptor = listOf(kind.name, info.name, info.vendor, info.description, info.version)
        .joinToString("\u0000")
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(descriptor.toByteArray(StandardCharsets.UTF_8))
    // Only the first 16 of the 32 digest bytes are kept, giving "local-" plus 32 lowercase hex
    // characters. The key depends only on the mixer's descriptive fields, so it stays the same
    // across runs while those fields do.
    return "local-" + digest.take(16).joinToString("") { "%02x".format(it) }
}

private const val VoiceDraftPlaybackPrefix = "voice-draft:"
/**
 * Accepts 8 to 78 characters: a leading letter or digit followed by 7 to 77 letters, digits, dots,
 * underscores, colons or hyphens. The 36-character random UUID that finalizeRecording creates
 * passes.
 */
private val VoiceDraftCommandIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,77}$")

fun voiceDraftPlaybackId(commandId: String): String {
    // An ID outside the pattern throws IllegalArgumentException; a valid ID yields "voice-draft:"
    // followed by the ID unchanged.
    require(VoiceDraftCommandIdPattern.matches(commandId)) { "Voice draft operation ID is invalid" }
    return VoiceDraftPlaybackPrefix + commandId
}

/**
 * Non-throwing variant: a null draft, a null commandId or an ID that fails the pattern all give
 * null.
 */
internal fun voiceDraftPlaybackIdOrNull(draft: DesktopVoiceDraft?): String? =
    draft?.commandId
        ?.takeIf { it.matches(VoiceDraftCommandIdPattern) }
        ?.let { VoiceDraftPlaybackPrefix + it }

/**
 * Checks the prefix only; the rest of the value is not matched against the command-ID pattern.
 */
fun isVoiceDraftPlaybackId(value: String): Boolean = value.startsWith(VoiceDraftPlaybackPrefix)

/**
 * Picks the user message by exception type. The three types are unrelated, so their order does not
 * change the result, and any other Throwable gets the generic message.
 */
internal fun desktopVoiceCaptureStartError(error: Throwable): String = when (error) {
    is SecurityException ->
        "Доступ к микрофону запрещён настройками конфиденциальности Windows"
    is LineUnavailableException ->
        "Микрофон занят другим приложением или отключён"
    is IllegalArgumentException ->
        "Выбранный микрофон недоступен"
    else -> "Не удалось начать запись"
}

/** Short C-major arpeggio rendered as 16-bit little-endian mono PCM. */
fun buildPianoTestPcm(sampleRate: Int = 16_000): ByteArray {
    // A rate outside 8,000 to 96,000 Hz throws IllegalArgumentException.
    require(sampleRate in 8_000..96_000)
    val frequencies = doubleArrayOf(261.63, 329.63, 392.0, 523.25, 392.0, 261.63)
    // Each note lasts half a second. At the default 16,000 Hz that is 8,000 samples per note,
    // 48,000 samples in all and a 96,000-byte buffer.
    val noteSamples = sampleRate / 2
    val total = frequencies.size * noteSamples
    val output = ByteBuffer.allocate(total * 2).order(ByteOrder.LITTLE_ENDIAN)
    frequencies.forEach { frequency ->
        repeat(noteSamples) { index ->
            val position = index.toDouble() / noteSamples.toDouble()
            // The attack ramps from 0 to 1 over the first 0.018 seconds (288 samples at 16,000 Hz)
            // and then stays at 1.
            val attack = (index.toDouble() / (sampleRate * 0.018)).coerceIn(0.0, 1.0)
            // The release stays at 1 until the last 14 percent of the note, then falls linearly to
            // 0 at the note's end, so consecutive notes meet at silence.
            val release = ((1.0 - position) / 0.14).coerceIn(0.0, 1.0)
            // The decay falls linearly across the note, from 1.0 at its start to about 0.38 as
            // position nears 1.
            val decay = (1.0 - (position * 0.62)).coerceAtLeast(0.28)
            val phase = 2.0 * Math.PI * frequency * index.toDouble() / sampleRate.toDouble()
            // Adds the second and third harmonics at 0.42 and 0.16 of the fundamental's weight, so
            // the tone's magnitude is at most 1.58 before scaling.
            val tone = sin(phase) + 0.42 * sin(phase * 2.0) + 0.16 * sin(phase * 3.0)
            // The sample is scaled by 7,200 and the envelope, clamped to the 16-bit range, and
            // written little-endian through the buffer's byte order.
            val sample = (tone * 7_200.0 * attack * release * decay).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            output.putShort(sample)
        }
    }
    return output.array()
}

private fun ByteArray.pcmLevel(length: Int): Float {
    // Reads length bytes as little-endian 16-bit samples and returns their RMS divided by 32,768.
    // Fewer than 2 bytes give 0, and an odd trailing byte is ignored.
    if (length < 2) return 0f
    var sum = 0.0
    var samples = 0
    var i = 0
    while (i < length - 1) {
        // The low byte is masked to unsigned, the high byte keeps its sign, and the toShort
        // round-trip restores the signed sample; bytes 0x00, 0x80 decode to -32,768.
        val value = ((this[i + 1].toInt() shl 8) or (this[i].toInt() and 0xFF)).toShort().toInt()
        sum += value.toDouble() * value
        samples++
        i += 2
    }
    // coerceAtLeast(1) only guards the division; a constant full-scale -32,768 signal yields
    // exactly 1.0.
    return (sqrt(sum / samples.coerceAtLeast(1)) / 32_768.0).coerceIn(0.0, 1.0).toFloat()
}

internal fun pcmLevel(samples: ShortArray, length: Int = samples.size): Float {
    // The length is clamped to the array, so a length of 10 on 4 samples reads 4, and a negative
    // length reads none and returns 0.
    val accepted = length.coerceIn(0, samples.size)
    if (accepted == 0) return 0f
    var sum = 0.0
    var index = 0
    while (index < accepted) {
        val value = samples[index].toDouble()
        sum += value * value
        index++
    }
    // Returns the RMS of the accepted samples divided by 32,768 and clamped to 0..1; samples
    // 16,384 and -16,384 give 0.5.
    return (sqrt(sum / accepted) / 32_768.0).coerceIn(0.0, 1.0).toFloat()
}

internal fun manualMicrophoneGain(percent: Int): Float {
    // Maps a 0..100 percent value onto two linear pieces after clamping: 0 gives 0.5, 50 gives
    // 1.0, 75 gives 2.0 and 100 gives 3.0.
    val clamped = percent.coerceIn(0, 100)
    return if (clamped <= 50) {
        0.5f + clamped / 100f
    } else {
        1.0f + (clamped - 50) / 25f
    }
}

internal fun Path.ownerOnly() {
    // Filesystems with an ACL view take the ACL branch. The POSIX fallback throws
    // UnsupportedOperationException where POSIX attributes are unsupported as well.
    val view = Files.getFileAttributeView(this, AclFileAttributeView::class.java)
    if (view == null) {
        // Without an ACL view (non-Windows), owner-only POSIX permissions apply instead.
        Files.setPosixFilePermissions(
            this,
            PosixFilePermissions.fromString(if (Files.isDirectory(this)) "rwx------" else "rw-------"),
        )
        return
    }
    // Replaces the ACL with one list holding a single ALLOW entry that grants every permission to
    // the file's owner.
    view.acl = listOf(
        AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(view.owner)
            .setPermissions(AclEntryPermission.entries.toSet())
            .build(),
    )
}

internal fun defaultVoiceRoot(): Path {
    // Uses LOCALAPPDATA when that variable is set and the user home otherwise; voice data then
    // lives in a TalviRa folder under it.
    val base = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
    return Path.of(base, "TalviRa")
}

/**
 * Every collaborator can be injected. The default scheduler is a single daemon thread named
 * talvira-voice-io; it runs the deadlines and worker-callback deliveries and, by default, also
 * drives the recording ticker.
 */
internal class DesktopVoiceIoCoordinator(
    private val registry: DesktopAudioDeviceRegistry = JavaSoundDesktopAudioDeviceRegistry(),
    private val preferences: DesktopAudioPreferenceStore = FileDesktopAudioPreferenceStore(
        defaultVoiceRoot().resolve("audio-preferences.v1"),
    ),
    private val captureBackend: DesktopVoiceCaptureBackend = JavaSoundDesktopVoiceCaptureBackend(),
    private val outputBackend: DesktopOutputTestBackend = JavaSoundDesktopOutputTestBackend,
    private val tempRoot: Path = defaultVoiceRoot().resolve("voice-capture"),
    private val onState: (DesktopVoiceIoState) -> Unit = {},
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talvira-voice-io").apply { isDaemon = true }
    },
    private val recordingTicker: DesktopRecordingTicker = ExecutorDesktopRecordingTicker(scheduler),
    private val monotonicMillis: () -> Long = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) },
) : AutoCloseable {
    // The current state. Every change assigns a copy and then calls publish.
    private var state = DesktopVoiceIoState()
    private var registrySubscription: AutoCloseable? = null
    // The handle of the single active capture. If it is still non-null after a stop, the release
    // failed, and no new capture can start.
    private var capture: DesktopVoiceCaptureHandle? = null
    private var capturePath: Path? = null
    private var captureIsTest = false
    private var output: AutoCloseable? = null
    // The timer that ends the current input test or recording; it is cancelled whenever the
    // capture stops.
    private var captureDeadline: ScheduledFuture<*>? = null
    private var recordingTick: AutoCloseable? = null
    private var outputDeadline: ScheduledFuture<*>? = null
    // Incremented on every capture start, stop and failure. Callbacks and timers compare the value
    // they captured with it and do nothing once it has moved on.
    private var captureGeneration = 0L
    // Plays the same role for the speaker test: a newer test or clearSession turns the callbacks
    // of an earlier test into no-ops.
    private var outputGeneration = 0L
    // Set once by close. Timers and callbacks check it under the monitor before they touch state.
    private var closed = false
    private data class CaptureLevelUpdate(
        val expectedGeneration: Long,
        val isTest: Boolean,
        val level: Float,
    )
    // Holds only the newest level waiting for delivery on the scheduler; older pending values are
    // overwritten.
    private val pendingCaptureLevel = AtomicReference<CaptureLevelUpdate?>()
    // True while a drain task is queued or running, so at most one drain task is queued at a time.
    private val captureLevelDeliveryScheduled = AtomicBoolean(false)

    init {
        /**
         * Creates the temp folder, restricts it to the owner and deletes every file left in it
         * before any capture can begin.
         */
        Files.createDirectories(tempRoot)
        tempRoot.ownerOnly()
        clearOwnedTemp()
        val snapshot = registry.snapshot()
        /**
         * Preferences that fail to load are replaced by defaults. The initial applySnapshot then
         * raises no fallback flags, although it still reports a missing device.
         */
        val saved = runCatching { preferences.load() }.getOrDefault(DesktopAudioPreferences())
        applySnapshot(snapshot, saved, initial = true)
        /**
         * Later device changes are applied under the coordinator's monitor, with the current
         * selection used as the saved choice; once the coordinator is closed they are ignored.
         */
        registrySubscription = registry.start { newSnapshot -> synchronized(this) {
            if (!closed) {
                applySnapshot(newSnapshot, currentPreferences())
            }
        } }
    }

    // Later changes assign a new state object, so a returned value is never updated afterwards.
    @Synchronized fun snapshot(): DesktopVoiceIoState = state

    @Synchronized fun selectCapture(stableKey: String) {
        // Throws IllegalArgumentException unless the key is in the current capture list.
        require(state.captureDevices.any { it.stableKey == stableKey })
        val saved = runCatching { preferences.save(currentPreferences().copy(captureKey = stableKey)); true }.getOrDefault(false)
        // The selection takes effect even when saving failed; only the error text reports the
        // failed save.
        state = state.copy(selectedCaptureKey = stableKey, captureFallback = false, error = if (saved) null else "Не удалось сохранить выбор микрофона")
        publish()
    }

    // Follows the same flow as selectCapture, using the playback list.
    @Synchronized fun selectPlayback(stableKey: String) {
        require(state.playbackDevices.any { it.stableKey == stableKey })
        val saved = runCatching { preferences.save(currentPreferences().copy(playbackKey = stableKey)); true }.getOrDefault(false)
        state = state.copy(selectedPlaybackKey = stableKey, playbackFallback = false, error = if (saved) null else "Не удалось сохранить устройство воспроизведения")
        publish()
    }

    @Synchronized fun setMicrophoneSensitivity(value: DesktopMicrophoneSensitivity) {
        val normalized = value.sanitized()
        val saved = runCatching {
            preferences.save(currentPreferences().copy(microphoneSensitivity = normalized))
            true
        }.getOrDefault(false)
        // Unlike the device selectors, a failed save leaves both the backend and the state on the
        // old sensitivity.
        if (saved) {
            (captureBackend as? DesktopVoiceCaptureSensitivityAware)?.updateSensitivity(normalized)
            state = state.copy(microphoneSensitivity = normalized, error = null)
        } else {
            state = state.copy(error = "Не удалось сохранить чувствительность микрофона")
        }
        publish()
    }

    @Synchronized fun startInputTest() {
        checkOpen()
        // A running recording is fully cancelled, which also clears any draft. Otherwise the
        // generation is bumped and any earlier test capture is stopped and its file deleted.
        if (state.recordingPhase != DesktopVoiceRecordingPhase.Idle) cancelRecording()
        else { captureGeneration += 1; stopCapture(delete = true) }
        // A handle that is still present means the previous capture could not be released, so the
        // test is not started.
        if (capture != null) return
        val path = newTemp("level")
        // The generation is bumped again after the stop, so expected identifies only this attempt.
        captureGeneration += 1
        val expected = captureGeneration
        try {
            capturePath = path
            captureIsTest = true
            // The phase is set to Running before open, so level callbacks fired during open
            // already pass the phase check.
            state = state.copy(inputTestPhase = DesktopAudioTestPhase.Running, inputLevel = 0f, error = null)
            publish()
            val started = captureBackend.open(
                selectedMixer(DesktopAudioDeviceKind.Capture),
                path,
                InputTestMaxBytes,
                captureLevelCallback(expected, isTest = true),
                captureFailureCallback(expected, isTest = true),
            )
            // A callback that ran during open may already have failed this attempt, because the
            // monitor is reentrant. In that case the new handle is cancelled instead of kept.
            if (expected != captureGeneration || state.inputTestPhase != DesktopAudioTestPhase.Running) {
                started.cancel()
                return
            }
            capture = started
            // After InputTestMillis (10 seconds) the test ends as a success, provided it is still
            // this attempt's test.
            captureDeadline = scheduler.schedule({ synchronized(this) {
                if (!closed && expected == captureGeneration && captureIsTest) finishInputTest(success = true)
            } }, InputTestMillis, TimeUnit.MILLISECONDS)
        } catch (error: Throwable) {
            // Bumps the generation only if no callback already did, so pending callbacks for this
            // attempt are ignored.
            if (expected == captureGeneration) captureGeneration += 1
            val stopped = stopCapture(delete = true)
            // The file is deleted only once the handle is released. If the release failed, the
            // file is kept and the cleanup error replaces the start error.
            if (stopped) Files.deleteIfExists(path)
            state = state.copy(
                inputTestPhase = DesktopAudioTestPhase.Failed,
                inputLevel = 0f,
                error = if (stopped) {
                    desktopVoiceCaptureStartError(error)
                } else {
                    CaptureCleanupError
                },
            )
            publish()
        }
    }

    // finishInputTest ignores the call when the active capture is not a test.
    @Synchronized fun stopInputTest() = finishInputTest(success = true)

    @Synchronized fun startOutputTest() {
        checkOpen()
        // Bumping the generation first turns the completion callback and timeout of any earlier
        // speaker test into no-ops before its handle is closed.
        outputGeneration += 1
        outputDeadline?.cancel(false)
        outputDeadline = null
        output?.close()
        output = null
        val expected = outputGeneration
        state = state.copy(outputTestPhase = DesktopAudioTestPhase.Running, error = null)
        publish()
        try {
            // The completion callback may run on another thread or during play itself; it acts
            // only while this is still the current generation.
            val started = outputBackend.play(selectedMixer(DesktopAudioDeviceKind.Playback)) { success -> synchronized(this) {
                if (!closed && expected == outputGeneration) {
                    outputDeadline?.cancel(false)
                    outputDeadline = null
                    output = null
                    state = state.copy(
                        outputTestPhase = if (success) DesktopAudioTestPhase.Succeeded else DesktopAudioTestPhase.Failed,
                        error = if (success) null else "Устройство воспроизведения недоступно",
                    )
                    publish()
                }
            } }
            // If play already reported completion, the phase is no longer Running, and the
            // returned handle is closed instead of stored.
            if (expected == outputGeneration && state.outputTestPhase == DesktopAudioTestPhase.Running) {
                output = started
                // After OutputTestTimeoutMillis (4.5 seconds), a test that is still Running is
                // closed and marked failed.
                outputDeadline = scheduler.schedule({ synchronized(this) {
                    if (!closed && expected == outputGeneration && state.outputTestPhase == DesktopAudioTestPhase.Running) {
                        output?.close(); output = null; outputDeadline = null
                        state = state.copy(outputTestPhase = DesktopAudioTestPhase.Failed, error = "Проверка звука не завершилась вовремя")
                        publish()
                    }
                } }, OutputTestTimeoutMillis, TimeUnit.MILLISECONDS)
            } else {
                started.close()
            }
        } catch (e: Throwable) {
            // Any throw from selecting the mixer or starting playback marks the test failed with
            // the device-unavailable message.
            state = state.copy(outputTestPhase = DesktopAudioTestPhase.Failed, error = "Устройство воспроизведения недоступно")
            publish()
        }
    }

    @Synchronized fun startRecording(ownerId: String) {
        checkOpen()
        // A blank owner ID throws IllegalArgumentException after the open check.
        require(ownerId.isNotBlank())
        // Cancels any earlier recording, draft or input test and resets the send phase.
        cancelRecording()
        // If the old handle could not be released, cancelRecording has already left the phase
        // Failed with the cleanup error, and no new capture starts.
        if (capture != null) return
        val path = newTemp("draft")
        captureGeneration += 1
        val expected = captureGeneration
        try {
            capturePath = path
            captureIsTest = false
            // The phase is Recording before open, so level callbacks during open are accepted; the
            // previous draft is discarded here.
            state = state.copy(inputLevel = 0f, recordingPhase = DesktopVoiceRecordingPhase.Recording, recordingOwnerId = ownerId, recordingDurationMillis = 0, draft = null, error = null)
            publish()
            val started = captureBackend.open(
                selectedMixer(DesktopAudioDeviceKind.Capture),
                path,
                MaxCaptureBytes,
                captureLevelCallback(expected, isTest = false),
                captureFailureCallback(expected, isTest = false),
            )
            // Uses the same guard as the input test: if a callback failed this attempt during
            // open, the new handle is cancelled.
            if (expected != captureGeneration || state.recordingPhase != DesktopVoiceRecordingPhase.Recording) {
                started.cancel()
                return
            }
            capture = started
            // Elapsed time is measured from the moment open returned, on the injected monotonic
            // clock.
            val recordingStartedAt = monotonicMillis()
            // Every RecordingTickMillis (250 ms) the elapsed time is clamped to
            // 0..MaxCaptureMillis and published, unless the value is unchanged.
            recordingTick = recordingTicker.start(RecordingTickMillis) { synchronized(this) {
                if (!closed && expected == captureGeneration && state.recordingPhase == DesktopVoiceRecordingPhase.Recording) {
                    val elapsed = (monotonicMillis() - recordingStartedAt).coerceIn(0L, MaxCaptureMillis)
                    if (elapsed != state.recordingDurationMillis) {
                        state = state.copy(recordingDurationMillis = elapsed)
                        publish()
                    }
                }
            } }
            // At MaxCaptureMillis (10 minutes) the recording is finalized automatically if it is
            // still current.
            captureDeadline = scheduler.schedule({ synchronized(this) {
                if (!closed && expected == captureGeneration && state.recordingPhase == DesktopVoiceRecordingPhase.Recording) finalizeRecording()
            } }, MaxCaptureMillis, TimeUnit.MILLISECONDS)
        } catch (error: Throwable) {
            if (expected == captureGeneration) captureGeneration += 1
            val stopped = stopCapture(delete = true)
            if (stopped) Files.deleteIfExists(path)
            state = state.copy(
                inputLevel = 0f,
                recordingPhase = DesktopVoiceRecordingPhase.Failed,
                recordingOwnerId = ownerId,
                recordingDurationMillis = 0,
                draft = null,
                error = if (stopped) {
                    desktopVoiceCaptureStartError(error)
                } else {
                    CaptureCleanupError
                },
            )
            publish()
        }
    }

    @Synchronized fun finalizeRecording() {
        // Ignored unless a non-test recording is in progress, so a deadline that fires after a
        // manual finalize does nothing.
        if (state.recordingPhase != DesktopVoiceRecordingPhase.Recording || captureIsTest) return
        val owner = state.recordingOwnerId ?: return
        captureDeadline?.cancel(false)
        captureDeadline = null
        stopRecordingTicker()
        // A null handle or a failing stop goes through failCapture, which marks the recording
        // Failed and deletes the file if the release works.
        val result = runCatching { checkNotNull(capture).stop() }.getOrElse { failCapture("Не удалось завершить запись"); return }
        // The handle is released before validation, so each path below only has to deal with the
        // file.
        capture = null
        // Rejects an empty result, more than 4,194,304 bytes (4 MiB) or more than 10 minutes.
        if (result.byteCount <= 0L || result.byteCount > MaxCaptureBytes || result.durationMillis > MaxCaptureMillis) {
            capturePath?.let(Files::deleteIfExists)
            capturePath = null
            state = state.copy(recordingPhase = DesktopVoiceRecordingPhase.Failed, draft = null, error = "Запись пуста или превышает локальный лимит")
            publish()
            return
        }
        // A parse failure yields a null analysis instead of an exception.
        val analysis = capturePath?.let { runCatching { VoiceOpusOggV1.inspectAndAnalyze(it) }.getOrNull() }
        // With the JavaSound backend the file must pass the strict Opus/Ogg inspection. Other
        // backends may produce a draft without analysis, which has no profile or commandId and is
        // refused by finalizedVoicePreview and finalizedVoiceCommand.
        if (captureBackend is JavaSoundDesktopVoiceCaptureBackend && analysis == null) {
            capturePath?.let(Files::deleteIfExists)
            capturePath = null
            state = state.copy(recordingPhase = DesktopVoiceRecordingPhase.Failed, draft = null, error = "Запись не прошла проверку voice.opus_ogg.v1")
            publish()
            return
        }
        // With analysis, the duration comes from the sample count at 48,000 samples per second, so
        // 144,000 samples give 3,000 ms. Without analysis, the backend's own figure is used.
        val duration = analysis?.durationSamples?.times(1_000L)?.div(48_000) ?: result.durationMillis
        // An analysed draft records the on-disk size, the profile, the content hash, the waveform
        // and a fresh random UUID as commandId. Later calls use the hash to confirm the file is
        // unchanged and the commandId to tie send-phase updates to this draft.
        state = state.copy(
            inputLevel = 0f,
            recordingPhase = DesktopVoiceRecordingPhase.Finalized,
            recordingDurationMillis = duration,
            draft = DesktopVoiceDraft(
                ownerId = owner,
                durationMillis = duration,
                byteCount = analysis?.let { Files.size(requireNotNull(capturePath)) } ?: result.byteCount,
                profile = analysis?.let { "voice.opus_ogg.v1" },
                contentSha256 = analysis?.contentSha256,
                waveform = analysis?.waveform ?: emptyList(),
                commandId = analysis?.let { UUID.randomUUID().toString() },
            ),
            error = null,
        )
        publish()
    }

    @Synchronized fun markDraftSendPhase(commandId: String, phase: DesktopVoiceSendPhase) {
        // Updates apply only to the current finalized draft with the same commandId; a stale ID or
        // a repeated phase changes and publishes nothing.
        val draft = state.draft ?: return
        if (state.recordingPhase == DesktopVoiceRecordingPhase.Finalized &&
            draft.commandId == commandId &&
            state.sendPhase != phase
        ) {
            state = state.copy(sendPhase = phase)
            publish()
        }
    }

    @Synchronized fun finalizedVoicePreview(ownerId: String): DesktopVoicePreview {
        // Throws IllegalStateException when there is no draft. Throws IllegalArgumentException
        // when the draft is not finalized, belongs to another owner, lacks the strict profile or
        // commandId, or when the file is missing or out of bounds.
        val draft = state.draft
            ?: throw IllegalStateException("Finalized voice draft is unavailable")
        require(
            state.recordingPhase == DesktopVoiceRecordingPhase.Finalized &&
                draft.ownerId == ownerId,
        ) { "Finalized voice draft belongs to another conversation" }
        require(draft.profile == "voice.opus_ogg.v1") { "Voice draft is not a strict Opus/Ogg profile" }
        val commandId = requireNotNull(draft.commandId) { "Voice draft operation identity is missing" }
        val path = requireNotNull(capturePath) { "Finalized voice draft file is unavailable" }
        val byteCount = Files.size(path)
        require(byteCount in 1..MaxCaptureBytes) { "Voice draft exceeds profile bound" }
        // Re-reads the file from disk and compares its hash with the one taken at finalization, so
        // an edited or replaced file is refused; inspection errors propagate.
        val info = VoiceOpusOggV1.inspectAndAnalyze(path)
        require(info.contentSha256 == draft.contentSha256) { "Voice draft changed after finalization" }
        // The preview hands out the file path, not its bytes, together with the stored duration
        // and waveform.
        return DesktopVoicePreview(voiceDraftPlaybackId(commandId), path, draft.durationMillis, draft.waveform)
    }

    // Runs the same checks as finalizedVoicePreview, but reads the file into memory once and
    // checks the hash on those exact bytes, so the returned bytes are the ones that were verified.
    @Synchronized fun finalizedVoiceCommand(ownerId: String): FinalizedVoiceCommand {
        val draft = state.draft
            ?: throw IllegalStateException("Finalized voice draft is unavailable")
        require(
            state.recordingPhase == DesktopVoiceRecordingPhase.Finalized &&
                draft.ownerId == ownerId,
        ) { "Finalized voice draft belongs to another conversation" }
        require(draft.profile == "voice.opus_ogg.v1") { "Voice draft is not a strict Opus/Ogg profile" }
        val path = requireNotNull(capturePath) { "Finalized voice draft file is unavailable" }
        val byteCount = Files.size(path)
        require(byteCount in 1..MaxCaptureBytes) { "Voice draft exceeds profile bound" }
        // The size check just above bounds this read to MaxCaptureBytes at the time of that check.
        val bytes = Files.readAllBytes(path)
        // Wipe the buffer when the file no longer parses as the strict profile.
        val info = runCatching { VoiceOpusOggV1.inspectAndAnalyze(bytes) }.getOrElse { error ->
            bytes.fill(0)
            throw error
        }
        require(info.contentSha256 == draft.contentSha256) { "Voice draft changed after finalization" }
        val commandId = requireNotNull(draft.commandId) { "Voice draft operation identity is missing" }
        // The caller receives the same array that was hashed; no reference to it is kept here.
        return FinalizedVoiceCommand(commandId, bytes)
    }

    // Drops the commandId; the checks are those of finalizedVoiceCommand.
    @Synchronized fun finalizedVoiceBytes(ownerId: String): ByteArray = finalizedVoiceCommand(ownerId).bytes

    @Synchronized fun cancelRecording() {
        // Bumps the generation unconditionally, even when nothing is running, so callbacks and
        // timers of whatever capture was active are ignored.
        captureGeneration += 1
        val stopped = stopCapture(delete = true)
        // On success every capture field returns to Idle. If the release failed, the phase is
        // Failed, the owner is kept and the cleanup error is shown. Either way the draft and send
        // phase are cleared and any input test is reset.
        state = state.copy(
            inputTestPhase = DesktopAudioTestPhase.Idle,
            inputLevel = 0f,
            recordingPhase = if (stopped) DesktopVoiceRecordingPhase.Idle else DesktopVoiceRecordingPhase.Failed,
            recordingOwnerId = if (stopped) null else state.recordingOwnerId,
            recordingDurationMillis = 0,
            draft = null,
            sendPhase = DesktopVoiceSendPhase.Idle,
            error = if (stopped) null else CaptureCleanupError,
        )
        publish()
    }

    @Synchronized fun clearSession() {
        cancelRecording()
        // Invalidates any pending speaker-test callback or timeout before its handle is closed.
        outputGeneration += 1
        outputDeadline?.cancel(false)
        outputDeadline = null
        output?.close()
        output = null
        state = state.copy(inputTestPhase = DesktopAudioTestPhase.Idle, outputTestPhase = DesktopAudioTestPhase.Idle, error = null)
        // The temp folder is wiped only when no capture handle remains, because a handle that
        // failed to release may still hold its file.
        if (capture == null) clearOwnedTemp()
        publish()
    }

    @Synchronized fun selectedPlaybackMixer(): Mixer.Info? = selectedMixer(DesktopAudioDeviceKind.Playback)
    @Synchronized fun selectedCaptureMixer(): Mixer.Info? = selectedMixer(DesktopAudioDeviceKind.Capture)
    // Each count but the temp files is 0 or 1, because the coordinator holds at most one of each resource.
    @Synchronized fun resourceSnapshot(): DesktopVoiceIoResourceSnapshot {
        // A file that disappears between listing and sizing counts as 0 bytes; registryCount
        // reflects only the closed flag.
        val temp = tempFiles()
        return DesktopVoiceIoResourceSnapshot(
            registryCount = if (closed) 0 else 1,
            schedulerCount = if (scheduler.isShutdown) 0 else 1,
            captureHandleCount = if (capture == null) 0 else 1,
            outputHandleCount = if (output == null) 0 else 1,
            tempFileCount = temp.size,
            tempBytes = temp.sumOf { runCatching { Files.size(it) }.getOrDefault(0L) },
            closed = closed,
        )
    }

    private fun applySnapshot(snapshot: DesktopAudioDeviceSnapshot, saved: DesktopAudioPreferences, initial: Boolean = false) {
        // A saved key counts only if it appears in the new snapshot; otherwise that side falls
        // back to "system-default".
        val captureAvailable = snapshot.capture.any { it.stableKey == saved.captureKey }
        val playbackAvailable = snapshot.playback.any { it.stableKey == saved.playbackKey }
        val selectedCapture = if (captureAvailable) saved.captureKey else "system-default"
        val selectedPlayback = if (playbackAvailable) saved.playbackKey else "system-default"
        // After a fallback the state holds system-default, so a device that reappears in a later
        // snapshot is not selected again automatically.
        val effectivePreferences = saved.copy(
            captureKey = selectedCapture,
            playbackKey = selectedPlayback,
            microphoneSensitivity = saved.microphoneSensitivity.sanitized(),
        )
        // The store is written only when the effective preferences differ from the saved ones, so
        // a snapshot that matches the saved choices causes no write.
        val saveFailed = effectivePreferences != saved &&
            runCatching { preferences.save(effectivePreferences) }.isFailure
        // Fallback flags are raised only for updates after construction.
        state = state.copy(
            captureDevices = snapshot.capture,
            playbackDevices = snapshot.playback,
            selectedCaptureKey = selectedCapture,
            selectedPlaybackKey = selectedPlayback,
            captureFallback = !initial && !captureAvailable,
            playbackFallback = !initial && !playbackAvailable,
            microphoneSensitivity = effectivePreferences.microphoneSensitivity,
            error = when {
                // Error priority is a missing microphone, then a missing playback device, then a
                // failed save; otherwise the previous error is kept.
                !captureAvailable -> "Выбранный микрофон исчез; используется системный"
                !playbackAvailable -> "Выбранное устройство воспроизведения исчезло; используется системное"
                saveFailed -> "Системный fallback активен, но локальный выбор не удалось сохранить"
                else -> state.error
            },
        )
        (captureBackend as? DesktopVoiceCaptureSensitivityAware)
            ?.updateSensitivity(effectivePreferences.microphoneSensitivity)
        publish()
    }

    // Rebuilds the preferences from state rather than from the store, so the current in-memory
    // selections are what the next save writes.
    private fun currentPreferences() = DesktopAudioPreferences(
        state.selectedCaptureKey,
        state.selectedPlaybackKey,
        state.microphoneSensitivity,
    )
    // Looks up the selected key for that kind in the registry; the backends open the result.
    private fun selectedMixer(kind: DesktopAudioDeviceKind) = registry.mixerInfo(kind, if (kind == DesktopAudioDeviceKind.Capture) state.selectedCaptureKey else state.selectedPlaybackKey)
    // Creates a uniquely named .ogg file with the prefix level- or draft- under the temp folder
    // and restricts it to the owner before any data is written.
    private fun newTemp(prefix: String): Path = Files.createTempFile(tempRoot, "$prefix-", ".ogg").also { it.ownerOnly() }
    // Worker-callback backends report from their own thread, so their levels are coalesced and
    // handed to the scheduler without taking the monitor. Other backends apply levels directly
    // under the monitor.
    private fun captureLevelCallback(
        expectedGeneration: Long,
        isTest: Boolean,
    ): (Float) -> Unit = if (captureBackend is DesktopVoiceCaptureWorkerCallbacks) {
        { level: Float -> scheduleCaptureLevel(expectedGeneration, isTest, level); Unit }
    } else {
        { level: Float -> applyCaptureLevel(expectedGeneration, isTest, level) }
    }

    // Failures from worker backends are applied on the scheduler thread; if the scheduler rejects
    // the task, the message is dropped.
    private fun captureFailureCallback(
        expectedGeneration: Long,
        isTest: Boolean,
    ): (String) -> Unit = if (captureBackend is DesktopVoiceCaptureWorkerCallbacks) {
        { message: String ->
            runCatching {
                scheduler.execute { applyCaptureFailure(expectedGeneration, isTest, message) }
            }
            Unit
        }
    } else {
        { message: String -> applyCaptureFailure(expectedGeneration, isTest, message) }
    }

    // The newest level wins: if three levels arrive before a drain, only the third is applied.
    private fun scheduleCaptureLevel(
        expectedGeneration: Long,
        isTest: Boolean,
        level: Float,
    ) {
        pendingCaptureLevel.set(CaptureLevelUpdate(expectedGeneration, isTest, level))
        scheduleCaptureLevelDelivery()
    }

    private fun scheduleCaptureLevelDelivery() {
        // Only the caller that flips the flag queues a drain; other callers rely on the running
        // drain to pick up their value.
        if (!captureLevelDeliveryScheduled.compareAndSet(false, true)) return
        val scheduled = runCatching {
            scheduler.execute {
                try {
                    while (true) {
                        // The loop ends as soon as nothing is pending.
                        val update = pendingCaptureLevel.getAndSet(null) ?: return@execute
                        applyCaptureLevel(
                            update.expectedGeneration,
                            update.isTest,
                            update.level,
                        )
                    }
                } finally {
                    // The flag is cleared before the re-check below. A level set after this point
                    // either sees the flag clear and schedules its own drain, or is found by the
                    // re-check.
                    captureLevelDeliveryScheduled.set(false)
                    // A stream may publish the tail of its burst immediately
                    // after the final drain observed null. Re-arm without
                    // relying on a future level callback to avoid lost levels.
                    if (pendingCaptureLevel.get() != null) scheduleCaptureLevelDelivery()
                }
            }
        }
        // If the scheduler refuses the task, the pending level is dropped and the flag is reset so
        // later levels can try again.
        if (scheduled.isFailure) {
            pendingCaptureLevel.set(null)
            captureLevelDeliveryScheduled.set(false)
        }
    }

    private fun applyCaptureLevel(
        expectedGeneration: Long,
        isTest: Boolean,
        level: Float,
    ) {
        // A level is applied only if the coordinator is open, the generation and test flag still
        // match the attempt that produced it, and that attempt's phase is still running; the level
        // is clamped to 0..1.
        synchronized(this) {
            val matchesPhase = if (isTest) {
                state.inputTestPhase == DesktopAudioTestPhase.Running
            } else {
                state.recordingPhase == DesktopVoiceRecordingPhase.Recording
            }
            if (
                !closed &&
                expectedGeneration == captureGeneration &&
                isTest == captureIsTest &&
                matchesPhase
            ) {
                state = state.copy(inputLevel = level.coerceIn(0f, 1f))
                publish()
            }
        }
    }

    private fun applyCaptureFailure(
        expectedGeneration: Long,
        isTest: Boolean,
        message: String,
    ) {
        // Uses the same four checks as applyCaptureLevel before failing the capture.
        synchronized(this) {
            val matchesPhase = if (isTest) {
                state.inputTestPhase == DesktopAudioTestPhase.Running
            } else {
                state.recordingPhase == DesktopVoiceRecordingPhase.Recording
            }
            if (
                !closed &&
                expectedGeneration == captureGeneration &&
                isTest == captureIsTest &&
                matchesPhase
            ) {
                failCapture(message)
            }
        }
    }
    private fun finishInputTest(success: Boolean) {
        // Does nothing unless the active capture is a test, so a recording never ends through this
        // path.
        if (!captureIsTest) return
        captureGeneration += 1
        val stopped = stopCapture(delete = true)
        // The test passes only if the caller reported success and the handle was released; a
        // release failure shows the cleanup error.
        state = state.copy(
            inputTestPhase = if (success && stopped) DesktopAudioTestPhase.Succeeded else DesktopAudioTestPhase.Failed,
            inputLevel = 0f,
            error = when {
                !stopped -> {
                    CaptureCleanupError
                }
                success -> null
                else -> "Микрофон недоступен"
            },
        )
        publish()
    }
    private fun failCapture(message: String) {
        // The test flag is read before stopCapture, because stopCapture always resets it to false.
        val test = captureIsTest
        captureGeneration += 1
        val stopped = stopCapture(delete = true)
        // If the release failed, the cleanup error replaces the caller's message.
        val safeMessage = if (stopped) {
            message
        } else {
            CaptureCleanupError
        }
        state = if (test) state.copy(
            inputTestPhase = DesktopAudioTestPhase.Failed,
            inputLevel = 0f,
            error = safeMessage,
        ) else state.copy(
            inputLevel = 0f,
            recordingPhase = DesktopVoiceRecordingPhase.Failed,
            draft = null,
            error = safeMessage,
        )
        publish()
    }
    private fun stopCapture(delete: Boolean): Boolean {
        // Cancels the deadline and the ticker before releasing the handle, so neither fires
        // against a capture being torn down.
        captureDeadline?.cancel(false); captureDeadline = null
        stopRecordingTicker()
        val active = capture
        // True when there was no handle or when cancel/stop returned normally. On a throw the
        // handle and its file are kept, so a later stop can try again.
        val stopped = active == null ||
            runCatching { if (delete) active.cancel() else active.stop() }.isSuccess
        if (stopped) capture = null
        if (delete && stopped) {
            capturePath?.let(Files::deleteIfExists)
            capturePath = null
        }
        // The test flag is cleared even if the release failed.
        captureIsTest = false
        return stopped
    }
    private fun stopRecordingTicker() {
        recordingTick?.close()
        recordingTick = null
    }
    // Lists only regular files directly under tempRoot; use closes the directory stream.
    private fun tempFiles(): List<Path> = if (!Files.exists(tempRoot)) emptyList() else Files.list(tempRoot).use { it.filter(Files::isRegularFile).toList() }
    // Deletes every such file, not only the files this instance created.
    private fun clearOwnedTemp() = tempFiles().forEach(Files::deleteIfExists)
    // The listener runs synchronously on the calling thread, inside the caller's synchronized
    // block when one is held.
    private fun publish() = onState(state)
    // Only the start operations call this; the selection and snapshot methods still work after
    // close.
    private fun checkOpen() = check(!closed) { "Desktop voice I/O coordinator is closed" }

    override fun close() {
        synchronized(this) {
            // A second close does nothing.
            if (!closed) {
                clearSession()
                // clearSession keeps any handle it could not release. One more stop is tried here,
                // and the temp folder is wiped only if that stop works.
                if (capture != null) {
                    captureGeneration += 1
                    if (stopCapture(delete = true)) clearOwnedTemp()
                }
                closed = true
                // After closed is set, the subscription and registry are closed and the scheduler
                // is shut down with shutdownNow, which interrupts running tasks and drops queued
                // deadlines and deliveries.
                registrySubscription?.close(); registrySubscription = null; registry.close(); scheduler.shutdownNow()
            }
        }
    }

    // Data-class equality compares the bytes array by reference, not by content.
    data class FinalizedVoiceCommand(
        val commandId: String,
        val bytes: ByteArray,
    )

    companion object {
        /**
         * 32,000 bytes per second is what 16-bit mono PCM at 16,000 samples per second produces.
         */
        const val PcmBytesPerSecond: Long = 32_000
        const val RecordingTickMillis: Long = 250
        /**
         * 600,000 ms is 10 minutes; both the recording auto-finalize and the tick clamp use this
         * value.
         */
        const val MaxCaptureMillis: Long = 600_000
        /**
         * 4,194,304 bytes is 4 MiB; a finalized draft must be between 1 byte and this size.
         */
        const val MaxCaptureBytes: Long = 4_194_304
        const val InputTestMillis: Long = 10_000
        const val OutputTestTimeoutMillis: Long = 4_500
        /**
         * The input test's file is capped at the same 4 MiB as a recording.
         */
        const val InputTestMaxBytes: Long = 4_194_304
    }
}
