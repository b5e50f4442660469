/*
 * Hosts one signed-in desktop chat session, together with the pure decision helpers it uses for
 * notifications, voice, drafts and revisions. DesktopQaRuntime loads or creates a session on a
 * single worker thread. It builds an ActiveChat over durable outboxes and a read model, then
 * starts a realtime supervisor, the delta-sync watchdog and transition recovery. Sync requests
 * from the supervisor, watchdog, sends and retries pass through deltaGate into syncNow, which
 * drains the outboxes, runs a full or delta sync and publishes the result. UI-visible values are
 * Compose state written through publish on the Swing thread, while connection state is serialized
 * under a lock.
 */
package com.talvira.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvira.desktop.core.integration.BoundDesktopDataPaths
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.BoundedMediaCache
import com.talvira.desktop.core.integration.DesktopRecoveryCoordinator
import com.talvira.desktop.core.integration.DesktopRecoveryTrigger
import com.talvira.desktop.core.integration.DesktopRuntimeChannel
import com.talvira.desktop.core.integration.DesktopRuntimeSelection
import com.talvira.desktop.core.integration.DesktopStorageBinding
import com.talvira.desktop.core.integration.DurableQaChatMutationOutbox
import com.talvira.desktop.core.integration.DurableQaMediaOutbox
import com.talvira.desktop.core.integration.DurableQaOutbox
import com.talvira.desktop.core.integration.DurableQaReceiptOutbox
import com.talvira.desktop.core.integration.DurableQaSignalOutbox
import com.talvira.desktop.core.integration.DurableQaV3ReadModel
import com.talvira.desktop.core.integration.ProductionProtocolV3Policy
import com.talvira.desktop.core.integration.ProductionSessionRejectedException
import com.talvira.desktop.core.integration.QaAccountAppearance
import com.talvira.desktop.core.integration.QaApiClient
import com.talvira.desktop.core.integration.QaApiException
import com.talvira.desktop.core.integration.QaChatRepository
import com.talvira.desktop.core.integration.QaChatState
import com.talvira.desktop.core.integration.QaConversationEntry
import com.talvira.desktop.core.integration.QaProtocolV3
import com.talvira.desktop.core.integration.QaRealtimeSupervisor
import com.talvira.desktop.core.integration.QaTypingCoordinator
import com.talvira.desktop.core.integration.QaTypingMutation
import com.talvira.desktop.core.integration.QaTypingPresentation
import com.talvira.desktop.core.integration.VoiceOpusOggV1
import com.talvira.desktop.core.storage.DataProtector
import com.talvira.desktop.core.storage.DesktopSession
import com.talvira.desktop.core.storage.DpapiSessionStore
import com.talvira.desktop.core.storage.DraftCodec
import java.io.IOException
import java.net.http.WebSocketHandshakeException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * True for status 401 only; for example 403 or 500 give false, so only a rejected credential
 * counts as grounds for local cleanup.
 */
internal fun accountDeletionFailureAuthorizesLocalCleanup(statusCode: Int): Boolean =
    statusCode == 401

/**
 * Matches only a QaApiException with status 409 and exactly the code voice_profile_not_eligible; a
 * 409 with any other code, or a non-API error, gives false.
 */
internal fun isVoiceProfileNotEligible(error: Throwable): Boolean =
    error is QaApiException &&
        error.statusCode == 409 &&
        error.code == "voice_profile_not_eligible"

/**
 * Returns restore-specific text only for a 401 whose code is absent or the invalid-credentials
 * code; any other status or code gives null, and restore then falls back to
 * desktopOperationFailureMessage.
 */
internal fun desktopRestoreFailureMessage(error: QaApiException): String? {
    if (error.statusCode != 401) return null
    if (error.code != null && error.code != ACCOUNT_RESTORE_CREDENTIALS_INVALID_CODE) return null
    // A null incidentId yields an empty suffix through orEmpty, so the sentence ends without an
    // incident code.
    val incident = error.incidentId?.let { " Код инцидента: $it." }.orEmpty()
    return "Не удалось восстановить старый аккаунт. Проверьте точное имя аккаунта и " +
        "20-символьный код восстановления. Новый аккаунт создавать не нужно.$incident"
}

/**
 * Once the item was durably queued the preview is not kept, whatever the error; otherwise it is
 * kept only for the ineligible-profile failure.
 */
internal fun shouldPreserveFinalizedVoicePreview(
    error: Throwable,
    durablyQueued: Boolean,
): Boolean = !durablyQueued && isVoiceProfileNotEligible(error)

/**
 * Suppresses only while the window is in the foreground and the sender's conversation is the
 * visible one; a null visible id never equals the non-null sender id.
 */
internal fun shouldSuppressIncomingMessage(
    foreground: Boolean,
    visibleConversationOwnerId: String?,
    senderOwnerId: String,
): Boolean = foreground && visibleConversationOwnerId == senderOwnerId

/**
 * Only authenticated decryptions that have neither readAt nor listenedAt set qualify; an entry
 * with either timestamp was already seen.
 */
internal fun shouldSurfaceIncomingNotification(message: QaConversationEntry): Boolean =
    message.authenticatedDecryption &&
        message.readAt == null &&
        message.listenedAt == null

/**
 * Clears only if both the composer text and its edit generation are unchanged since submission.
 * Comparing generations catches a retyped draft: "hi" sent at generation 3, then edited away and
 * back to "hi" at generation 5, keeps the draft.
 */
internal fun shouldClearDraftAfterCommittedSend(
    current: String?,
    submitted: String,
    currentGeneration: Long,
    submittedGeneration: Long,
): Boolean =
    current == submitted && currentGeneration == submittedGeneration

/**
 * Applies the gates in order: surface eligibility, then foreground suppression, then the
 * notification policy, which may return null for the given settings and ends without showing
 * anything. Returns true only after notifier.show.
 */
internal fun showIncomingMessageNotificationIfEligible(
    message: QaConversationEntry,
    senderLabel: String,
    settings: DesktopNotificationSettings,
    foreground: Boolean,
    visibleConversationOwnerId: String?,
    notifier: DesktopNotifier,
): Boolean {
    if (!shouldSurfaceIncomingNotification(message)) return false
    if (
        shouldSuppressIncomingMessage(
            foreground = foreground,
            visibleConversationOwnerId = visibleConversationOwnerId,
            senderOwnerId = message.senderOwnerId,
        )
    ) {
        return false
    }
    val notification = DesktopNotificationPolicy.message(settings, senderLabel, message.text)
        ?: return false
    notifier.show(notification)
    return true
}

/**
 * Voice needs the codec plus channel permission: production checks the advertised v3 profiles, the
 * isolated QA channel uses the QA flag; the when covers both channels.
 */
internal fun effectiveVoiceProfileCapabilityEnabled(
    runtimeSelection: DesktopRuntimeSelection,
    voiceOpusOggEnabledForQa: Boolean,
): Boolean = VoiceOpusOggV1.codecAvailable() &&
    when (runtimeSelection.channel) {
        DesktopRuntimeChannel.ProductionV3 ->
            ProductionProtocolV3Policy.advertisedProfiles.contains(
                "voice.opus_ogg.v1",
            )
        DesktopRuntimeChannel.IsolatedQa -> voiceOpusOggEnabledForQa
    }

/**
 * Draft preview playback ids are refused, so finishing a preview never marks a message listened.
 */
internal fun voicePlaybackCompletionCanMarkListened(messageId: String): Boolean =
    !isVoiceDraftPlaybackId(messageId)

/** Capture must stop once the app leaves the foreground or another owner's conversation is visible. */
internal fun activeVoiceCaptureMustStop(
    recordingPhase: DesktopVoiceRecordingPhase,
    recordingOwnerId: String?,
    foreground: Boolean,
    visibleConversationOwnerId: String?,
): Boolean =
    recordingPhase == DesktopVoiceRecordingPhase.Recording &&
        (!foreground || recordingOwnerId != visibleConversationOwnerId)

/**
 * Authorization checks only the capability, the session profiles and the
 * owner's eligibility.
 */
internal fun voiceSendMutationAuthorized(
    capabilityEnabled: Boolean,
    sessionProfiles: Collection<String>,
    eligibleOwnerIds: Set<String>,
    ownerId: String,
): Boolean =
    capabilityEnabled &&
        sessionProfiles.contains("voice.opus_ogg.v1") &&
        eligibleOwnerIds.contains(ownerId)

/**
 * Advances only when the materialized revision equals the durable one and does not move backwards.
 * Example: previous 7, materialized 9, durable 9 gives 9; durable 8 or null keeps 7; previous 9,
 * materialized 5, durable 5 keeps 9; previous null counts as 0, so materialized 0 with durable 0
 * gives 0.
 */
internal fun advanceCommittedSyncAppliedRevision(
    previousRevision: Long?,
    materializedRevision: Long,
    durableRevision: Long?,
): Long? {
    // Negative revisions break the precondition and throw IllegalArgumentException.
    require(previousRevision == null || previousRevision >= 0L)
    require(materializedRevision >= 0L)
    return if (
        durableRevision == materializedRevision &&
        materializedRevision >= (previousRevision ?: 0L)
    ) {
        materializedRevision
    } else {
        previousRevision
    }
}

private const val ACCOUNT_RESTORE_CREDENTIALS_INVALID_CODE = "account_restore_credentials_invalid"

/** Sign-up / restore progress shown by the signed-out pane; recoveryCode is set once after registering. */
internal data class DesktopEnrollmentState(
    val busy: Boolean = false,
    val error: String? = null,
    val recoveryCode: String? = null,
)

/**
 * Runs one signed-in session: the protected session store, the API client, the chat repository with
 * its durable outboxes and read model, the realtime supervisor, typing, the delta-sync watchdog and
 * transition recovery. Blocking work runs on [worker]; everything the UI reads is Compose state
 * written on the Swing thread.
 */
internal class DesktopQaRuntime(
    val selection: DesktopRuntimeSelection,
    dataRoot: BoundDesktopDataRoot,
    private val protector: DataProtector = DataProtector.platformDefault(),
    private val transitionSource: DesktopTransitionSource = WindowsDesktopTransitionSource(),
) : AutoCloseable {
    /**
     * The binding is passed on to the session store, the outboxes, the read model and the draft
     * codec.
     */
    val paths: BoundDesktopDataPaths = dataRoot.paths
    private val binding: DesktopStorageBinding = dataRoot.storageBinding
    /**
     * With a QA config the client targets that server, advertises Opus/Ogg only when the codec is
     * present and binds enrollment to this storage; without one the production client is used.
     */
    val api: QaApiClient = selection.qaConfig
        ?.let { QaApiClient(it, advertiseVoiceOpusOgg = VoiceOpusOggV1.codecAvailable(), isolatedQaEnrollmentBinding = binding) }
        ?: QaApiClient.production()
    /**
     * The session file is protected with the protector and tied to this data root's binding.
     */
    private val store = DpapiSessionStore(paths.session, protector, binding)
    /**
     * One daemon worker serializes loading, enrollment, submits, syncs and draft writes, so the
     * fields marked as worker-owned need no lock of their own.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talvira-runtime").apply { isDaemon = true }
    }
    /**
     * Typing commands and pulses run on a separate daemon thread, independent of the work queued
     * on the worker.
     */
    private val typingScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talvira-typing").apply { isDaemon = true }
    }
    /**
     * Both gates dispatch onto the worker; deltaGate is the only path into syncNow, and endSession
     * and close cancel its pending task.
     */
    private val deltaGate = DesktopCoalescedTaskGate(dispatch = { worker.execute(it) })
    private val draftGate = DesktopCoalescedTaskGate(dispatch = { worker.execute(it) })
    /**
     * The watchdog schedules on the worker and calls back into this runtime; activate starts it
     * and endSession stops it.
     */
    private val watchdog = DesktopDeltaSyncWatchdog(ExecutorDesktopWatchdogScheduler(worker), DeltaWatchdogCallback(this))
    /**
     * Recovery requests come back through RecoveryCoordinatorCallback; a network loss only sets
     * the phase to Offline.
     */
    private val recovery = DesktopRecoveryCoordinator(
        onRecoveryRequested = RecoveryCoordinatorCallback(this),
        onNetworkUnavailable = { updateConnection { it.copy(phase = DesktopConnectionPhase.Offline) } },
    )
    private val typing = QaTypingCoordinator()
    /**
     * Copy-on-write, so a listener can be added while publishChatState iterates the list on the
     * worker.
     */
    private val stateListeners = CopyOnWriteArrayList<(String, QaChatState) -> Unit>()
    /**
     * connectionValue is the authoritative connection state, read and replaced only inside
     * updateConnection under this lock; the Compose connection property is its published copy.
     */
    private val connectionLock = Any()
    private var connectionValue = DesktopConnectionState()
    private var transitions: AutoCloseable? = null
    private var typingPulse: ScheduledFuture<*>? = null
    /**
     * Per-contact edit counter bumped by every updateDraft; sendText compares it later to detect
     * edits made while a send was in flight.
     */
    private val draftGenerations = HashMap<String, Long>()

    // Owned by the worker thread.
    @Volatile private var active: ActiveChat? = null
    @Volatile private var supervisor: QaRealtimeSupervisor? = null
    /**
     * Last revision known to be both applied and durable; the supervisor reads it and compares
     * incoming revisions against it.
     */
    @Volatile private var committedRevision: Long? = null

    /** The current session (replaced after a capability refresh); null while signed out. */
    @Volatile var session: DesktopSession? = null
        private set

    /** The chat repository of the active session, for features built on this runtime. */
    val repository: QaChatRepository? get() = active?.repository

    var state by mutableStateOf(QaChatState())
        private set
    var connection by mutableStateOf(DesktopConnectionState())
        private set
    var ownerId by mutableStateOf<String?>(null)
        private set
    var nickname by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var enrollment by mutableStateOf(DesktopEnrollmentState())
        private set
    var typingPresentation by mutableStateOf(QaTypingPresentation())
        private set
    /** Avatar colours and card backgrounds; loaded after syncs that change the contacts. */
    var appearance by mutableStateOf<QaAccountAppearance?>(null)
    /** Last failed user action (send, edit, delete, read); shown in the conversation pane. */
    var operationError by mutableStateOf<String?>(null)
    /**
     * Written by onWindowFocusChanged; also read off the UI thread by supervisor callbacks and
     * typing pulses.
     */
    var foreground by mutableStateOf(false)
        private set
    var visibleConversationOwnerId by mutableStateOf<String?>(null)
        private set
    var selectedOwnerId by mutableStateOf<String?>(null)
    /** Per-contact composer drafts, persisted with DraftCodec in paths.drafts. */
    val drafts = mutableStateMapOf<String, String>()
    /** Bumped when a committed send cleared a contact's draft, so the composer empties its field. */
    val draftResets = mutableStateMapOf<String, Int>()
    /** Texts queued in this run and not yet accepted by the server. */
    val pendingTexts = mutableStateListOf<QaConversationEntry>()

    /**
     * Rebuilt on every read from the selection; the description names the QA host and port when a
     * QA config exists.
     */
    val enrollmentAvailability: DesktopEnrollmentAvailability
        get() = DesktopEnrollmentAvailability(
            enabled = selection.enrollmentEnabled,
            channelDescription = selection.qaConfig
                ?.let { "Изолированный QA-сервер ${it.baseUri.host}:${it.baseUri.port}" }
                ?: "Сервер Blooming K",
            disabledReason = if (selection.enrollmentEnabled) null else "Регистрация на этом канале недоступна.",
        )

    /** Loads the saved session (a restarted program stays signed in) and starts transition tracking. */
    fun start() {
        // Started before any stored session is loaded, so resume, network and clock events are
        // forwarded to recovery even while signed out.
        transitions = transitionSource.start(object : DesktopTransitionListener {
            override fun onSystemResume() {
                recovery.onSystemResume()
            }

            override fun onNetworkAvailabilityChanged(available: Boolean) {
                recovery.onNetworkAvailabilityChanged(available)
            }

            override fun onClockPulse() {
                recovery.onClockPulse()
            }
        })
        // Loading runs on the worker; a missing stored session leaves the runtime signed out. On
        // the production channel the stored session must pass the v3 policy check, and if that
        // throws a ProductionSessionRejectedException, reportFailure shows InvalidCredential.
        worker.execute {
            try {
                val stored = store.load() ?: return@execute
                val checked = if (selection.channel == DesktopRuntimeChannel.ProductionV3) {
                    ProductionProtocolV3Policy.requireStoredSession(stored)
                } else {
                    stored
                }
                activate(checked)
            } catch (error: Exception) {
                reportFailure(error)
            }
        }
    }

    /** Receives an observer called on the worker after every applied sync (notifications, map). */
    fun addStateListener(listener: (ownerId: String, state: QaChatState) -> Unit) {
        stateListeners += listener
    }

    fun register(nickname: String) {
        // Busy is set at once on the calling thread; the worker later replaces it with the
        // recovery code or with an error.
        enrollment = DesktopEnrollmentState(busy = true)
        worker.execute {
            try {
                // The session is saved before activation so a restart stays signed in; the
                // recovery code is read inside useRecoveryCode, and use closes the account after
                // activation.
                api.registerV3(nickname).use { account ->
                    val code = account.useRecoveryCode { groupedRecoveryCodeInput(String(it)) }
                    store.save(account.session)
                    publish { enrollment = DesktopEnrollmentState(recoveryCode = code) }
                    activate(account.session)
                }
            } catch (error: Exception) {
                publish { enrollment = DesktopEnrollmentState(error = desktopOperationFailureMessage(error)) }
            }
        }
    }

    fun restore(nickname: String, recoveryCode: String) {
        enrollment = DesktopEnrollmentState(busy = true)
        worker.execute {
            try {
                // The typed code is normalized before sending, and the restored session is saved
                // before activate.
                val restored = api.restoreV3(nickname, normalizedRecoveryCodeInput(recoveryCode))
                store.save(restored)
                publish { enrollment = DesktopEnrollmentState() }
                activate(restored)
            } catch (error: Exception) {
                // Restore-specific wording applies only to matching 401 errors; anything else,
                // including a non-API error, gets the generic message.
                val message = (error as? QaApiException)?.let(::desktopRestoreFailureMessage)
                    ?: desktopOperationFailureMessage(error)
                publish { enrollment = DesktopEnrollmentState(error = message) }
            }
        }
    }

    /** Hides the recovery code shown after registering. */
    fun dismissRecoveryCode() {
        enrollment = DesktopEnrollmentState()
    }

    fun acceptRepositoryRefreshedSession(session: DesktopSession) {
        // Saved and handed to a new supervisor before the repository closes the old session.
        store.save(session)
        this.session = session
        supervisor?.close()
        supervisor = newSupervisor(session).also { it.start() }
    }

    fun requestDeltaSync() {
        // Ignored while signed out; otherwise syncNow is scheduled on the worker through
        // deltaGate.
        if (active != null) deltaGate.request(::syncNow)
    }

    fun requestTransitionRecovery(trigger: DesktopRecoveryTrigger) {
        // Reconnects the realtime channel and then requests a sync, the same steps as retryNow.
        supervisor?.retryNow()
        requestDeltaSync()
    }

    /** Header "retry now": reconnect the realtime channel and sync. */
    fun retryNow() {
        supervisor?.retryNow()
        requestDeltaSync()
    }

    /**
     * The heartbeat goes through the worker, so it runs after any work already queued there.
     */
    fun onWindowFocusChanged(value: Boolean) {
        foreground = value
        watchdog.setForeground(value)
        worker.execute { supervisor?.sendForegroundHeartbeat() }
    }

    fun setVisibleConversation(ownerId: String?) {
        visibleConversationOwnerId = ownerId
    }

    /** Runs [work] with the repository on the worker; a failure is shown as [operationError]. */
    fun submit(work: (QaChatRepository) -> Unit) {
        // Nothing runs when signed out. After the work, whether it succeeded or failed, the
        // queued-work count is republished, since the work may have changed an outbox.
        worker.execute {
            val chat = active ?: return@execute
            try {
                work(chat.repository)
            } catch (error: Exception) {
                publish { operationError = desktopOperationFailureMessage(error) }
            }
            publishQueuedWork(chat)
        }
    }

    /** Queues the text durably, then drains and syncs; it stays queued while offline. */
    fun sendText(recipientOwnerId: String, text: String) {
        // Blank text is dropped before anything is queued or the draft is touched.
        if (text.isBlank()) return
        // Writing the submitted text as the draft first makes it persist and advances the
        // generation before the snapshot below is taken.
        if (drafts[recipientOwnerId].orEmpty() != text) updateDraft(recipientOwnerId, text)
        // The generation is captured on the UI thread and compared inside publish to see whether
        // the user edited after pressing send.
        val generation = draftGenerations[recipientOwnerId] ?: 0L
        submit { repository ->
            val item = repository.enqueueText(recipientOwnerId, text)
            // Empty if the session ended between submission and this point.
            val own = session?.ownerId.orEmpty()
            publish {
                // Optimistic entry carrying the outbox item id; publishChatState removes it once
                // that id leaves the text outbox.
                pendingTexts += QaConversationEntry(
                    id = item.id,
                    peerOwnerId = recipientOwnerId,
                    senderOwnerId = own,
                    text = text.trim(),
                    createdAt = Instant.now().toString(),
                    pending = true,
                )
                if (
                    shouldClearDraftAfterCommittedSend(
                        current = drafts[recipientOwnerId],
                        submitted = text,
                        currentGeneration = draftGenerations[recipientOwnerId] ?: 0L,
                        submittedGeneration = generation,
                    )
                ) {
                    updateDraft(recipientOwnerId, "")
                    draftResets[recipientOwnerId] = (draftResets[recipientOwnerId] ?: 0) + 1
                }
            }
            // syncNow drains the text outbox before syncing, so this pushes the new item without
            // waiting for the watchdog.
            requestDeltaSync()
        }
    }

    fun editMessage(messageId: String, replacement: String) = submit { repository ->
        repository.enqueueMessageEdit(messageId, replacement)
        requestDeltaSync()
    }

    fun deleteMessage(messageId: String) = submit { repository ->
        repository.enqueueMessageDelete(messageId)
        requestDeltaSync()
    }

    fun markConversationRead(peerOwnerId: String) {
        // Foreground and the visible conversation are captured when the call is made, not when the
        // worker runs the task.
        val isForeground = foreground
        val visible = visibleConversationOwnerId
        submit { repository ->
            repository.markConversationRead(peerOwnerId, isForeground, visible)
            // Publishes the local snapshot at once rather than waiting for the next sync.
            active?.let { publishChatState(it, repository.snapshot()) }
        }
    }

    /** Keeps the composer draft of [ownerId] (UI thread) and reports typing to the peer. */
    fun updateDraft(ownerId: String, text: String) {
        // An empty draft is removed rather than stored, so persistDrafts deletes the file once no
        // drafts remain.
        if (text.isEmpty()) drafts.remove(ownerId) else drafts[ownerId] = text
        draftGenerations[ownerId] = (draftGenerations[ownerId] ?: 0L) + 1
        // An immutable copy goes to the worker, because the gate may run the write later while the
        // UI keeps editing.
        val snapshot = drafts.toMap()
        // Write failures are swallowed; the in-memory draft still holds the text.
        draftGate.request { runCatching { persistDrafts(snapshot) } }
        // Eligibility uses foreground at edit time, and text.isNotBlank tells the coordinator
        // whether the user is composing.
        val eligible = foreground
        typingScheduler.execute {
            sendTyping(typing.onDraftEdited(ownerId, text.isNotBlank(), eligible))
            scheduleTypingPulse()
        }
    }

    /** Ends the local session (sign-out or account deletion); local chat data is wiped on request. */
    fun endSession(deleteLocalData: Boolean) {
        // Teardown runs on the worker after any already-queued sync or send; active is cleared
        // first, so later submits and sync requests find no chat.
        worker.execute {
            val chat = active
            active = null
            watchdog.stop()
            deltaGate.cancelPending()
            supervisor?.close()
            supervisor = null
            recovery.setSessionActive(false)
            typing.onSessionEnded()
            // The stored session is removed even when local data is kept, so the next start does
            // not sign back in; failures are ignored.
            runCatching { store.delete() }
            // Outboxes, media cache, read model and drafts file are wiped only on request and only
            // when a chat existed.
            if (deleteLocalData && chat != null) {
                runCatching {
                    chat.outbox.clear()
                    chat.receipts.clear()
                    chat.signals.clear()
                    chat.media.clear()
                    chat.mutations.clear()
                    chat.mediaCache.clear()
                    chat.readModel.delete()
                    Files.deleteIfExists(paths.drafts)
                }
            }
            // The session closes after the store and data work, and committedRevision is reset so
            // a new session starts with no applied revision.
            session?.close()
            session = null
            committedRevision = null
            publish {
                ownerId = null
                nickname = null
                state = QaChatState()
                appearance = null
                selectedOwnerId = null
                drafts.clear()
                pendingTexts.clear()
                typingPresentation = QaTypingPresentation()
            }
            updateConnection { DesktopConnectionState() }
        }
    }

    /**
     * Event sources stop before the executors, so no new work arrives while they wind down; the
     * typing thread is interrupted at once, and the worker gets up to two seconds.
     */
    override fun close() {
        transitions?.close()
        watchdog.close()
        deltaGate.cancelPending()
        supervisor?.close()
        typingScheduler.shutdownNow()
        // Lets a pending draft write finish.
        worker.shutdown()
        worker.awaitTermination(2, TimeUnit.SECONDS)
    }

    /**
     * Runs on the worker. session and active are set first so the new supervisor's callbacks find
     * the chat, and a drafts load failure falls back to no drafts. The connection starts as
     * Connecting with the current backlog, then the supervisor, the watchdog and a first sync
     * start.
     */
    private fun activate(session: DesktopSession) {
        val chat = ActiveChat(session)
        this.session = session
        active = chat
        val loadedDrafts = runCatching { loadDrafts() }.getOrDefault(emptyMap())
        recovery.setSessionActive(true)
        publish {
            ownerId = session.ownerId
            nickname = session.nickname
            // putAll lets a stored draft replace any draft already in the map for the same
            // contact.
            drafts.putAll(loadedDrafts)
        }
        updateConnection {
            DesktopConnectionState(phase = DesktopConnectionPhase.Connecting, queuedWork = chat.queuedWork())
        }
        supervisor = newSupervisor(session).also { it.start() }
        watchdog.start()
        requestDeltaSync()
    }

    /**
     * Wires realtime events into the runtime. A revision newer than committedRevision triggers a
     * sync; a null committedRevision counts as -1, so any revision triggers one. Typing activity
     * feeds the coordinator, and the connection callbacks move the phase.
     */
    private fun newSupervisor(session: DesktopSession) = QaRealtimeSupervisor(
        api = api,
        session = session,
        foreground = { foreground },
        syncAppliedRevision = { committedRevision },
        onRevision = { revision -> if (revision > (committedRevision ?: -1L)) requestDeltaSync() },
        onTypingActivity = { activity ->
            publishTyping(typing.onIncoming(activity))
            scheduleTypingPulse()
        },
        onReconnectDelay = { seconds ->
            updateConnection { it.copy(phase = it.phase.whileDisconnected(), retryDelaySeconds = seconds) }
        },
        onConnected = {
            updateConnection { it.copy(phase = DesktopConnectionPhase.Connected, retryDelaySeconds = null, detail = null) }
            // Catches up and drains what was queued while disconnected.
            requestDeltaSync()
        },
        onDisconnected = {
            publishTyping(typing.onTransportDisconnected())
            updateConnection { it.copy(phase = it.phase.whileDisconnected()) }
        },
        onFailure = ::reportFailure,
    )

    /**
     * Runs on the worker through deltaGate. Outboxes drain before the sync; the first sync of a
     * chat is full and later ones are deltas. Example: committed 7, sync returns 9 with the v3
     * read model also at 9, so committed becomes 9. Off v3 the durable value is null, so committed
     * keeps its previous value.
     */
    private fun syncNow() {
        val chat = active ?: return
        publish { busy = true }
        try {
            // A drain failure does not abort the sync; it is reported only after the new state is
            // published.
            val drainFailure = drainOutboxes(chat)
            val next = if (chat.synced) chat.repository.deltaSync() else chat.repository.fullSync()
            val durable = if (session?.protocolState?.selectedProtocol == QaProtocolV3.PROTOCOL) chat.readModel.load()?.revision else null
            committedRevision = advanceCommittedSyncAppliedRevision(committedRevision, next.revision, durable)
            recovery.onAuthenticatedSync()
            // Contacts count as changed on the first sync or when the ordered list of owner ids
            // differs from the last published state.
            val contactsChanged = !chat.synced || next.contacts.map { it.ownerId } != state.contacts.map { it.ownerId }
            chat.synced = true
            publishChatState(chat, next)
            if (contactsChanged) loadAppearance()
            // Without a drain failure, a stale detail is cleared only while Connected; other
            // phases keep their detail.
            if (drainFailure != null) reportFailure(drainFailure)
            else updateConnection { if (it.phase == DesktopConnectionPhase.Connected) it.copy(detail = null) else it }
        } catch (error: Exception) {
            reportFailure(error)
        } finally {
            // Republishes the backlog and clears busy even when the sync threw.
            publishQueuedWork(chat)
            publish { busy = false }
        }
    }

    // Each lane is drained on its own so one failing lane does not hold back the others.
    private fun drainOutboxes(chat: ActiveChat): Throwable? {
        var failure: Throwable? = null
        fun lane(pending: Boolean, drain: () -> Unit) {
            // Lanes with an empty snapshot skip their drain call.
            if (!pending) return
            try {
                drain()
            } catch (error: Exception) {
                // Only the first failure is kept; the later lanes still run.
                if (failure == null) failure = error
            }
        }
        lane(chat.outbox.snapshot().isNotEmpty()) { chat.repository.drainOutbox() }
        // The mutation outbox drains only under the v3 protocol; otherwise its items stay queued.
        lane(chat.mutations.snapshot().isNotEmpty() && session?.protocolState?.selectedProtocol == QaProtocolV3.PROTOCOL) {
            chat.repository.drainChatMutationOutbox()
        }
        lane(chat.receipts.snapshot().isNotEmpty()) { chat.repository.drainReceipts() }
        lane(chat.signals.snapshot().isNotEmpty()) { chat.repository.drainSignalOutbox() }
        lane(chat.media.snapshot().isNotEmpty()) { chat.repository.drainMediaOutbox() }
        return failure
    }

    /**
     * Returns without publishing when signed out. A pending entry stays only while its id is still
     * in the text outbox.
     */
    private fun publishChatState(chat: ActiveChat, next: QaChatState) {
        val own = session?.ownerId ?: return
        val queuedIds = chat.outbox.snapshot().map { it.id }.toSet()
        publish {
            state = next
            pendingTexts.removeAll { it.id !in queuedIds }
        }
        publishTyping(typing.onChatState(next.messages, own))
        scheduleTypingPulse()
        // Listener failures are swallowed, so one listener cannot stop the others or fail the
        // sync.
        stateListeners.forEach { listener -> runCatching { listener(own, next) } }
    }

    /**
     * A failed load is ignored and leaves the previous appearance.
     */
    private fun loadAppearance() {
        val current = session ?: return
        runCatching { api.accountAppearance(current) }.onSuccess { publish { appearance = it } }
    }

    private fun publishQueuedWork(chat: ActiveChat) {
        // A failing outbox read counts as zero queued items.
        val queued = runCatching { chat.queuedWork() }.getOrDefault(0)
        updateConnection { it.copy(queuedWork = queued) }
    }

    private fun reportFailure(error: Throwable) {
        // A rejected credential switches the phase to InvalidCredential; any other error keeps the
        // phase and sets only the detail.
        val rejected = isCredentialRejection(error)
        updateConnection {
            it.copy(
                phase = if (rejected) DesktopConnectionPhase.InvalidCredential else it.phase,
                detail = desktopOperationFailureMessage(error),
            )
        }
    }

    private fun updateConnection(transform: (DesktopConnectionState) -> DesktopConnectionState) {
        synchronized(connectionLock) {
            val next = transform(connectionValue)
            connectionValue = next
            // Posted under the lock so the UI sees the values in the order they were made.
            publish { connection = next }
        }
    }

    /**
     * Commands go out first; the presentation is read and published only when the mutation changed
     * it.
     */
    private fun publishTyping(mutation: QaTypingMutation) {
        sendTyping(mutation)
        if (mutation.presentationChanged) {
            val presentation = typing.presentation()
            publish { typingPresentation = presentation }
        }
    }

    private fun sendTyping(mutation: QaTypingMutation) {
        // Commands are dropped while no supervisor exists.
        mutation.commands.forEach { command -> supervisor?.sendTyping(command) }
    }

    /**
     * Synchronized because it is reached from several threads; cancelling the previous future
     * keeps one pending pulse. A null delay means no pulse is due. Scheduling after shutdown
     * throws, is caught and leaves no pulse.
     */
    @Synchronized
    private fun scheduleTypingPulse() {
        typingPulse?.cancel(false)
        val delay = typing.nextPulseDelayMillis() ?: return
        typingPulse = runCatching {
            typingScheduler.schedule({
                // Eligibility is rechecked when the pulse fires: the window must be in the
                // foreground and the outgoing typing target's conversation must be visible.
                val eligible = foreground && visibleConversationOwnerId == typing.outgoingOwnerId()
                publishTyping(typing.onPulse(eligible))
                scheduleTypingPulse()
            }, delay, TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    /**
     * A missing drafts file means no drafts. The decrypted bytes are zeroed after decoding, even
     * when decode throws.
     */
    private fun loadDrafts(): Map<String, String> {
        if (!Files.isRegularFile(paths.drafts)) return emptyMap()
        val protected = Files.readAllBytes(paths.drafts)
        val plaintext = protector.unprotect(protected)
        return try {
            DraftCodec.decode(plaintext, binding)
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * An empty map deletes the file instead of writing one. Otherwise the plaintext is zeroed once
     * protected, and the ciphertext goes to a temp file in the same directory, is restricted to
     * the owner and is atomically moved over the target, so a reader sees either the old file or
     * the new one.
     */
    private fun persistDrafts(values: Map<String, String>) {
        val target = paths.drafts
        if (values.isEmpty()) {
            Files.deleteIfExists(target)
            return
        }
        val plaintext = DraftCodec.encode(values, binding)
        val protected = try {
            protector.protect(plaintext)
        } finally {
            plaintext.fill(0)
        }
        val temporary = Files.createTempFile(target.parent, "drafts-", ".tmp")
        try {
            Files.write(temporary, protected)
            temporary.ownerOnly()
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp path no longer exists, so this removes only a
            // leftover from a failed write.
            Files.deleteIfExists(temporary)
            protected.fill(0)
        }
    }

    /**
     * Blocks run later on the Swing event thread, in the order they were posted.
     */
    private fun publish(block: () -> Unit) = SwingUtilities.invokeLater(block)

    /**
     * Built once per activation: opens the five durable outboxes, the media cache and the v3 read
     * model under this runtime's paths, and builds the repository over them, with session
     * refreshes routed to ActivateSessionCallback.
     */
    private inner class ActiveChat(session: DesktopSession) {
        val outbox = DurableQaOutbox(paths.textOutbox, storageBinding = binding)
        val receipts = DurableQaReceiptOutbox(paths.receiptOutbox, storageBinding = binding)
        val signals = DurableQaSignalOutbox(paths.signalOutbox, storageBinding = binding)
        val media = DurableQaMediaOutbox(paths.mediaOutbox, storageBinding = binding)
        val mutations = DurableQaChatMutationOutbox(paths.chatMutationOutbox, storageBinding = binding)
        val mediaCache = BoundedMediaCache(paths.mediaCacheDirectory)
        val readModel = DurableQaV3ReadModel(paths.v3ReadModelDatabase, protector, binding)
        val repository = QaChatRepository(
            session = session,
            api = api,
            outbox = outbox,
            receiptOutbox = receipts,
            signalOutbox = signals,
            mediaOutbox = media,
            mediaCache = mediaCache,
            v3ReadModel = readModel,
            onSessionRefreshed = ActivateSessionCallback(this@DesktopQaRuntime),
            chatMutationOutbox = mutations,
        )
        // False until the first successful sync, which chooses fullSync over deltaSync.
        @Volatile var synced = false

        // The backlog is the item count summed across the five outboxes; the media cache and read
        // model are not counted.
        fun queuedWork(): Int =
            outbox.snapshot().size + receipts.snapshot().size + signals.snapshot().size +
                media.snapshot().size + mutations.snapshot().size
    }
}

// A lost connection reads as Reconnecting unless it is already known to be offline or rejected.
private fun DesktopConnectionPhase.whileDisconnected(): DesktopConnectionPhase = when (this) {
    DesktopConnectionPhase.Offline, DesktopConnectionPhase.InvalidCredential -> this
    else -> DesktopConnectionPhase.Reconnecting
}

/**
 * Unwraps one CompletionException layer, then treats a production session rejection, an API 401 or
 * a WebSocket handshake 401 as a rejected credential.
 */
private fun isCredentialRejection(error: Throwable): Boolean {
    val cause = if (error is CompletionException) error.cause ?: error else error
    return cause is ProductionSessionRejectedException ||
        (cause is QaApiException && cause.statusCode == 401) ||
        (cause is WebSocketHandshakeException && cause.response?.statusCode() == 401)
}

/** User-facing Russian text for a failed operation; technical detail is never shown. */
internal fun desktopOperationFailureMessage(error: Throwable): String {
    // Uses the same single-level unwrap; API errors show the status and any incident id, I/O
    // errors a connectivity hint, and anything else a generic line.
    val cause = if (error is CompletionException) error.cause ?: error else error
    return when (cause) {
        is QaApiException -> "Сервер ответил ошибкой ${cause.statusCode}." +
            cause.incidentId?.let { " Код инцидента: $it." }.orEmpty()
        is IOException -> "Сервер недоступен. Проверьте подключение и повторите."
        else -> "Операция не выполнена."
    }
}
