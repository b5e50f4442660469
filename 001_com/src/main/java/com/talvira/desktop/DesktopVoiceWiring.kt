/*
 * Wires the conversation's voice features to Compose state. One coordinator records and previews
 * drafts, another plays messages and drafts on the selected output device, and a dictation engine
 * feeds recognised text to the composer. Callbacks from these parts go through invokeLater onto
 * the Swing thread before they write the observable state fields, while device and file work is
 * queued on a single daemon thread. Repository work, such as queuing a voice message, hydrating
 * media or marking it listened, goes through runtime.submit. The composables below read this state
 * and call the wiring's methods, and DesktopComposerAppend hands dictated text to one composer
 * once.
 */
package com.talvira.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.QaChatRepository
import com.talvira.desktop.core.integration.QaContact
import com.talvira.desktop.core.integration.QaConversationEntry
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities

/**
 * Voice and audio of the conversation: the one [voiceIo] (recording, preview; shared with
 * Settings ▸ Audio, which reads [voiceIoState]), [audio] playback of voice/audio messages and
 * drafts on the chosen speaker with the listened receipt, and offline dictation into the composer.
 */
internal class DesktopVoiceWiring(
    private val runtime: DesktopQaRuntime,
    dataRoot: BoundDesktopDataRoot,
    private val applicationRoot: Path,
) : AutoCloseable {
    /**
     * Written only inside invokeLater from the coordinator's callback, so Compose sees each change
     * on the Swing thread.
     */
    var voiceIoState by mutableStateOf(DesktopVoiceIoState())
        private set
    /**
     * Playback state per playback id: a message id for messages, or the draft's playback id for
     * previews.
     */
    var audioStates by mutableStateOf<Map<String, DesktopAudioItemState>>(emptyMap())
        private set
    var dictationState by mutableStateOf(DesktopDictationState())
        private set
    /** Dictated text waiting for the composer of its conversation. */
    var composerAppend by mutableStateOf<DesktopComposerAppend?>(null)
        private set

    // Device and file work of the voice controls runs here, off the UI thread.
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "talvira-voice-ui").apply { isDaemon = true }
    }
    /**
     * sendVoice drops a request when tryStart returns false for its command id, and calls finish
     * when the submitted block ends.
     */
    private val sendGate = DesktopVoiceSendAttemptGate()
    /**
     * Hydrated media files by message id, filled on the Swing thread by withMediaPath so that
     * later plays and seeks skip the download.
     */
    private val mediaPaths = mutableStateMapOf<String, Path>()

    val voiceIo = DesktopVoiceIoCoordinator(
        registry = JavaSoundDesktopAudioDeviceRegistry(),
        preferences = FileDesktopAudioPreferenceStore(dataRoot.paths.audioPreferences, dataRoot.storageBinding),
        tempRoot = dataRoot.paths.voiceCaptureDirectory,
        onState = { state -> SwingUtilities.invokeLater { voiceIoState = state } },
    )

    /**
     * The backend asks voiceIo for the selected playback mixer each time it opens a file, so a
     * device change applies to the next playback. A finished playback marks the message listened
     * only when voicePlaybackCompletionCanMarkListened allows it for that id, and the same
     * submitted block then requests a delta sync.
     */
    val audio = DesktopAudioCoordinator(
        backend = { path, onEnded -> JavaSoundDesktopAudioBackend.open(path, onEnded, voiceIo.selectedPlaybackMixer()) },
        onState = { states -> SwingUtilities.invokeLater { audioStates = states } },
        onCompleted = { id ->
            if (voicePlaybackCompletionCanMarkListened(id)) {
                runtime.submit { repository ->
                    repository.markMediaListened(id, playbackCompleted = true)
                    runtime.requestDeltaSync()
                }
            }
        },
        onFailure = { _, _ -> reportError("Не удалось воспроизвести сообщение на выбранном устройстве.") },
    )

    val dictationModels = DesktopDictationModelStore()

    /** Rebuilt by [rediscoverDictation] after a model was installed. */
    var dictation: DesktopDictationEngine by mutableStateOf(dictationModels.discoverEngine())
        private set

    /**
     * The old engine is closed before the store refreshes and a new engine is discovered.
     * Assigning the state field recomposes everything that reads dictation.
     */
    fun rediscoverDictation() {
        dictation.close()
        dictationModels.refresh()
        dictation = dictationModels.discoverEngine()
    }

    /** Codec, session profile and recipient eligibility, as the runtime's rules decide them. */
    fun voiceSendAuthorized(repository: QaChatRepository, recipientOwnerId: String): Boolean {
        // Without a session the profile set is empty.
        val profiles = runtime.session?.protocolState?.interoperabilityProfiles.orEmpty()
        val capability = effectiveVoiceProfileCapabilityEnabled(
            runtime.selection,
            voiceOpusOggEnabledForQa = "voice.opus_ogg.v1" in profiles,
        )
        // Eligibility is queried only when the capability is on, because && stops at false.
        val eligible = capability && repository.voiceProfileEligibility(recipientOwnerId).eligible
        // The eligible set holds the recipient only when both checks passed; for example, with the
        // capability on but an ineligible recipient, an empty set is passed.
        return voiceSendMutationAuthorized(capability, profiles, if (eligible) setOf(recipientOwnerId) else emptySet(), recipientOwnerId)
    }

    fun startRecording(ownerId: String) = io.execute {
        // Queued on io like the other voice controls; the current dictation engine is cancelled
        // before capture starts.
        dictation.cancel()
        voiceIo.startRecording(ownerId)
    }

    fun finalizeRecording() = io.execute { voiceIo.finalizeRecording() }

    fun cancelRecording() = io.execute {
        // If the draft has a playback id, its preview entry is removed from audio before the draft
        // itself is discarded.
        voiceIoState.draft?.let(::voiceDraftPlaybackIdOrNull)?.let(audio::remove)
        voiceIo.cancelRecording()
    }

    fun toggleDraftPreview(ownerId: String) = io.execute {
        // Both fetching the preview and toggling playback can throw, and either failure shows the
        // same error.
        runCatching {
            val preview = voiceIo.finalizedVoicePreview(ownerId)
            audio.toggle(preview.playbackId, preview.path)
        }.onFailure { reportError("Не удалось воспроизвести запись.") }
    }

    /**
     * Queues the finalized draft durably; the draft stays for another try only when nothing was
     * queued and the recipient is not eligible for voice yet.
     */
    fun sendVoice(ownerId: String) = io.execute {
        // Without a finalized command nothing else happens: the gate is not touched and the phase
        // does not change.
        val command = runCatching { voiceIo.finalizedVoiceCommand(ownerId) }.getOrElse {
            reportError("Запись недоступна. Запишите сообщение ещё раз.")
            return@execute
        }
        if (!sendGate.tryStart(command.commandId)) return@execute
        // Marked Sending before submit, so the composer disables send and discard while the block
        // is pending.
        voiceIo.markDraftSendPhase(command.commandId, DesktopVoiceSendPhase.Sending)
        runtime.submit { repository ->
            var queued = false
            try {
                // Authorization is checked again inside the repository block, at send time. A
                // refusal returns the draft to Idle and keeps it.
                if (!voiceSendAuthorized(repository, ownerId)) {
                    voiceIo.markDraftSendPhase(command.commandId, DesktopVoiceSendPhase.Idle)
                    reportError("Голосовые сообщения этому контакту сейчас недоступны. Запись сохранена.")
                    return@submit
                }
                // Only after the enqueue succeeds are the preview entry and the draft dropped and
                // a delta sync requested.
                repository.enqueueVoiceMedia(ownerId, command.bytes, command.commandId)
                queued = true
                audio.remove(voiceDraftPlaybackId(command.commandId))
                voiceIo.cancelRecording()
                runtime.requestDeltaSync()
            } catch (error: Exception) {
                // A preserved draft goes back to Idle for another try. Any other error drops the
                // draft and its preview and is rethrown out of the submitted block.
                if (shouldPreserveFinalizedVoicePreview(error, queued)) {
                    voiceIo.markDraftSendPhase(command.commandId, DesktopVoiceSendPhase.Idle)
                    reportError("Не все устройства получателя принимают голосовые сообщения. Запись сохранена.")
                } else {
                    audio.remove(voiceDraftPlaybackId(command.commandId))
                    voiceIo.cancelRecording()
                    throw error
                }
            } finally {
                // Runs on every path, including the refusal return, so this command's byte array
                // is zeroed once the block ends.
                command.bytes.fill(0)
                // Releases the gate even when the block throws, so the same command id can start
                // again.
                sendGate.finish(command.commandId)
            }
        }
    }

    /** Plays or pauses a received or sent voice/audio message (downloaded on first use). */
    fun toggleMessage(messageId: String) = withMediaPath(messageId) { path ->
        io.execute {
            // Queued on io with the cached or freshly hydrated path; a failure is shown as a
            // device error.
            runCatching { audio.toggle(messageId, path) }.onFailure { reportError("Устройство воспроизведения недоступно.") }
        }
    }

    /**
     * progress comes from the player's slider, whose default range is 0 to 1.
     */
    fun seekMessage(messageId: String, progress: Float) = withMediaPath(messageId) { path ->
        io.execute {
            runCatching { audio.seek(messageId, path, progress) }.onFailure { reportError("Не удалось перемотать сообщение.") }
        }
    }

    /** Hands the decrypted media file of [messageId] to [use], downloading it first when needed. */
    fun withMediaPath(messageId: String, use: (Path) -> Unit) {
        // A cached path calls use at once on the caller's thread. Otherwise the repository
        // hydrates the file, and the Swing thread stores the path and calls use.
        mediaPaths[messageId]?.let { return use(it) }
        runtime.submit { repository ->
            val path = repository.hydrateMedia(messageId)
            SwingUtilities.invokeLater {
                mediaPaths[messageId] = path
                use(path)
            }
        }
    }

    fun toggleDictation(ownerId: String, language: DesktopDictationLanguage) {
        // Read once, so every step below acts on the same engine even if rediscoverDictation
        // replaces the field.
        val engine = dictation
        // An active dictation is stopped whichever conversation started it, and nothing new
        // starts.
        if (dictationState.active) {
            engine.stop()
            return
        }
        // A voice recording in progress is cancelled before dictation starts.
        if (voiceIoState.recordingPhase == DesktopVoiceRecordingPhase.Recording) voiceIo.cancelRecording()
        // The Vosk native library is prepared only when a model for the language is installed;
        // without one the engine reports the missing model and loads nothing.
        if (engine.availability.supports(language)) {
            // A failure to prepare the native library is swallowed here, and start still runs.
            runCatching { DesktopNativeLibraryExtraction.prepare(applicationRoot) }
            (engine as? DesktopDictationAudioConfigurationAware)
                ?.updateAudioConfiguration(voiceIo.selectedCaptureMixer(), voiceIo.snapshot().microphoneSensitivity)
        }
        // Engine callbacks move to the Swing thread. A state carrying an error also sets the
        // runtime's operation error, and each final text becomes a new DesktopComposerAppend for
        // its owner.
        engine.start(
            ownerId,
            language,
            onState = { state ->
                SwingUtilities.invokeLater {
                    dictationState = state
                    state.error?.let { runtime.operationError = it }
                }
            },
            onFinalText = { owner, text -> SwingUtilities.invokeLater { composerAppend = DesktopComposerAppend(owner, text) } },
        )
    }

    /**
     * Posts the message to the runtime's operation error on the Swing thread.
     */
    fun reportError(message: String) = SwingUtilities.invokeLater { runtime.operationError = message }

    /**
     * Closes the engine and both coordinators, then shutdownNow drops queued io tasks and
     * interrupts a running one.
     */
    override fun close() {
        dictation.close()
        audio.close()
        voiceIo.close()
        io.shutdownNow()
    }
}

/** Text for the composer of [ownerId]; it is taken once. */
internal class DesktopComposerAppend(val ownerId: String, val text: String) {
    /**
     * Flips to false on the first successful take; the atomic getAndSet lets only one caller get
     * the text.
     */
    private val pending = AtomicBoolean(true)

    /**
     * The owner check comes first, so a composer of another conversation gets null without
     * consuming the text.
     */
    fun take(ownerId: String): String? = text.takeIf { ownerId == this.ownerId && pending.getAndSet(false) }
}

internal fun formatDesktopAudioMillis(millis: Long): String {
    // Negative values clamp to 0, and minutes do not wrap into hours; for example, 75_500 ms gives
    // 1:15 and 3_725_000 ms gives 62:05.
    val seconds = (millis / 1000).coerceAtLeast(0)
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** Record, stop, preview, send or discard a voice message, next to the composer's emoji button. */
@Composable
internal fun DesktopVoiceComposerActions(wiring: DesktopVoiceWiring, contact: QaContact) {
    val colors = LocalDesktopColors.current
    val state = wiring.voiceIoState
    // True when the recording in progress belongs to this contact. When another contact is
    // recording, the else branch shows a disabled mic.
    val own = state.recordingOwnerId == contact.ownerId
    // Re-runs whenever the error changes, and reports it only for a failed recording of this
    // contact.
    LaunchedEffect(state.error) {
        if (own && state.recordingPhase == DesktopVoiceRecordingPhase.Failed) state.error?.let { wiring.reportError(it) }
    }
    when {
        // While this contact is recording, stop finalizes the recording, the text shows the
        // elapsed time and close cancels.
        own && state.recordingPhase == DesktopVoiceRecordingPhase.Recording -> Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = wiring::finalizeRecording,
                modifier = Modifier.accessibleFocusRing().semantics { contentDescription = "Остановить запись" }.testTag("voice_stop"),
            ) {
                Icon(Icons.Outlined.Stop, null, tint = colors.danger)
            }
            Text(
                formatDesktopAudioMillis(state.recordingDurationMillis),
                color = colors.danger,
                fontSize = 13.sp,
                modifier = Modifier.testTag("voice_recording_duration"),
            )
            IconButton(
                onClick = wiring::cancelRecording,
                modifier = Modifier.accessibleFocusRing().semantics { contentDescription = "Отменить запись" }.testTag("voice_cancel"),
            ) {
                Icon(Icons.Outlined.Close, null, tint = colors.muted)
            }
        }
        // A finalized draft is shown only in the composer of the draft's owner.
        state.recordingPhase == DesktopVoiceRecordingPhase.Finalized && state.draft?.ownerId == contact.ownerId -> {
            val draft = requireNotNull(state.draft)
            // With no playback id, or no audio entry yet, the preview counts as stopped.
            val playback = voiceDraftPlaybackIdOrNull(draft)?.let { wiring.audioStates[it] }
            val sending = state.sendPhase == DesktopVoiceSendPhase.Sending
            Surface(shape = RoundedCornerShape(12.dp), color = colors.voicePlayerSurface, contentColor = colors.voicePlayerText) {
                Row(
                    modifier = Modifier.padding(horizontal = 4.dp).testTag("voice_draft"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = { wiring.toggleDraftPreview(contact.ownerId) },
                        modifier = Modifier
                            .accessibleFocusRing()
                            .semantics { contentDescription = if (playback?.playing == true) "Пауза" else "Прослушать запись" }
                            .testTag("voice_draft_play"),
                    ) {
                        Icon(if (playback?.playing == true) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, null, tint = colors.voicePlayerAccent)
                    }
                    // Shows the live position while the preview plays, otherwise the draft's full
                    // duration.
                    Text(
                        formatDesktopAudioMillis(playback?.positionMillis?.takeIf { playback.playing } ?: draft.durationMillis),
                        fontSize = 13.sp,
                        modifier = Modifier.testTag("voice_draft_duration"),
                    )
                    // Send stays disabled while a send is pending or the contact has no public
                    // key.
                    IconButton(
                        onClick = { wiring.sendVoice(contact.ownerId) },
                        enabled = !sending && contact.publicKeyBase64 != null,
                        modifier = Modifier
                            .accessibleFocusRing()
                            .semantics { contentDescription = "Отправить голосовое сообщение" }
                            .testTag("voice_send"),
                    ) {
                        Icon(Icons.AutoMirrored.Rounded.Send, null, tint = colors.voicePlayerAccent)
                    }
                    IconButton(
                        onClick = wiring::cancelRecording,
                        enabled = !sending,
                        modifier = Modifier.accessibleFocusRing().semantics { contentDescription = "Удалить запись" }.testTag("voice_discard"),
                    ) {
                        Icon(Icons.Outlined.Delete, null, tint = colors.muted)
                    }
                }
            }
        }
        else -> IconButton(
            onClick = { wiring.startRecording(contact.ownerId) },
            enabled = state.recordingPhase != DesktopVoiceRecordingPhase.Recording,
            modifier = Modifier.accessibleFocusRing().semantics { contentDescription = "Записать голосовое сообщение" }.testTag("voice_record"),
        ) {
            Icon(Icons.Outlined.Mic, null, tint = colors.muted)
        }
    }
}

/** Dictation into the composer: start/stop and the language kept in the UI preferences. */
@Composable
internal fun DesktopDictationComposerActions(
    wiring: DesktopVoiceWiring,
    contact: QaContact,
    language: DesktopDictationLanguage,
    onLanguage: (DesktopDictationLanguage) -> Unit,
) {
    val colors = LocalDesktopColors.current
    val state = wiring.dictationState
    // Dictation counts as active here only for this contact's conversation.
    val active = state.active && state.ownerId == contact.ownerId
    IconButton(
        onClick = { wiring.toggleDictation(contact.ownerId, language) },
        modifier = Modifier
            .accessibleFocusRing()
            .semantics { contentDescription = if (active) "Остановить диктовку" else "Диктовка (${language.label})" }
            .testTag("dictation_toggle"),
    ) {
        Icon(Icons.Outlined.RecordVoiceOver, null, tint = if (active) colors.primary else colors.muted)
    }
    // Steps to the next language and wraps from the last back to the first; for example, with
    // three entries ordinal 2 goes to 0. The button is disabled while dictation runs here.
    IconButton(
        onClick = { onLanguage(DesktopDictationLanguage.entries[(language.ordinal + 1) % DesktopDictationLanguage.entries.size]) },
        enabled = !active,
        modifier = Modifier
            .width(48.dp)
            .accessibleFocusRing()
            .semantics { contentDescription = "Язык диктовки: ${language.label}" }
            .testTag("dictation_language"),
    ) {
        Text(language.shortLabel, color = colors.muted, fontSize = 12.sp)
    }
}

/** Player of a voice or audio message: play/pause, seek and the position. */
@Composable
internal fun DesktopAudioMessagePlayer(wiring: DesktopVoiceWiring, message: QaConversationEntry) {
    val colors = LocalDesktopColors.current
    val compatibility = desktopVoicePlaybackCompatibility(message.mediaMimeType)
    // Unplayable types show only the explanation, which is empty when there is none.
    if (!compatibility.playable) {
        Text(
            compatibility.explanation.orEmpty(),
            color = colors.muted,
            fontSize = 12.sp,
            modifier = Modifier.testTag("audio_unsupported_${message.id}"),
        )
        return
    }
    // The voice metadata duration is used first, then the media duration; with neither, the
    // duration is 0.
    val durationSeconds = message.voiceMetadata?.durationSeconds ?: message.mediaDurationSeconds ?: 0
    // Before any playback, the item is built from the stored duration converted to milliseconds.
    val item = wiring.audioStates[message.id] ?: DesktopAudioItemState(durationMillis = durationSeconds * 1000L)
    // Holds the thumb position during a drag so playback updates do not move it. It is keyed on
    // the message, so a reused slot starts clean.
    var dragging by remember(message.id) { mutableStateOf<Float?>(null) }
    Surface(shape = RoundedCornerShape(12.dp), color = colors.voicePlayerSurface, contentColor = colors.voicePlayerText) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp).testTag("audio_player_${message.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { wiring.toggleMessage(message.id) },
                modifier = Modifier
                    .accessibleFocusRing()
                    .semantics { contentDescription = if (item.playing) "Пауза" else "Воспроизвести" }
                    .testTag("audio_play_${message.id}"),
            ) {
                Icon(if (item.playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, null, tint = colors.voicePlayerAccent)
            }
            // Seeks once, when the drag ends, and then the slider follows playback progress again.
            Slider(
                value = dragging ?: item.progress,
                onValueChange = { dragging = it },
                onValueChangeFinished = {
                    dragging?.let { wiring.seekMessage(message.id, it) }
                    dragging = null
                },
                colors = SliderDefaults.colors(
                    thumbColor = colors.voicePlayerAccent,
                    activeTrackColor = colors.voicePlayerAccent,
                    inactiveTrackColor = colors.voicePlayerTrack,
                ),
                modifier = Modifier.width(180.dp).semantics { contentDescription = "Перемотка" }.testTag("audio_seek_${message.id}"),
            )
            // Shows the position once playback has moved past 0, otherwise the full duration.
            Text(
                formatDesktopAudioMillis(if (item.positionMillis > 0) item.positionMillis else item.durationMillis),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 6.dp).testTag("audio_position_${message.id}"),
            )
        }
    }
}
