/*
 * Keeps the signed-in account's chat state in memory, rebuilt either from legacy full and delta
 * sync responses or from a durable Protocol-3 read model, and decrypts raw wire messages into
 * conversation entries. Outgoing text, media, signals, receipts and message edits or deletes are
 * first written to durable outboxes by the enqueue methods and only sent by the matching drain
 * methods, which remove an item after its server call returns. Every public method is synchronized
 * on the repository, so the message, signal and location maps and the state field change only
 * under that lock. Under Protocol 3, server acknowledgements are not merged locally; state is
 * instead refreshed from the read model through synchronizeV3. Server calls that can meet a stale
 * device capability go through withCapabilityRefresh, which swaps in a refreshed session and
 * retries once.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.crypto.AccountCrypto
import com.talvira.desktop.core.crypto.ChatCrypto
import com.talvira.desktop.core.storage.DesktopSession
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * session is a var because withCapabilityRefresh replaces it after a capability refresh.
 * v3ReadModel and chatMutationOutbox are optional here, but every Protocol-3 sync and every
 * message edit or delete fails with an IllegalArgumentException when the one it needs is null.
 */
class QaChatRepository(
    private var session: DesktopSession,
    private val api: QaApiClient,
    private val outbox: DurableQaOutbox,
    private val receiptOutbox: DurableQaReceiptOutbox,
    private val signalOutbox: DurableQaSignalOutbox,
    private val mediaOutbox: DurableQaMediaOutbox,
    private val mediaCache: BoundedMediaCache,
    private val v3ReadModel: DurableQaV3ReadModel? = null,
    private val onSessionRefreshed: (DesktopSession) -> Unit = {},
    private val chatMutationOutbox: DurableQaChatMutationOutbox? = null,
) {
    // Last materialized snapshot; it is replaced whole, never changed in place, so snapshot() can
    // hand it out directly.
    private var state = QaChatState()
    // Encrypted messages keyed by message ID; materialize decrypts these into state.messages, and
    // lookups by ID for receipts, edits and media read from here.
    private val wireMessages = linkedMapOf<String, QaWireChatMessage>()
    // Signals keyed by signal ID; a later write for the same ID replaces the earlier one.
    private val signals = linkedMapOf<String, QaSignal>()
    // Keyed by owner ID, so each owner keeps at most one location, whichever was written last.
    private val locations = linkedMapOf<String, QaLocationSnapshot>()
    // Raw JSON chat payloads of the last applied V3 read model, keyed by message ID;
    // applyV3ReadModel compares them with the next model to decide whether messages must be
    // reparsed and decrypted again.
    private var v3ChatPayloads: Map<String, String> = emptyMap()

    // Returns the current snapshot without contacting the server.
    @Synchronized
    fun snapshot(): QaChatState = state

    @Synchronized
    fun fullSync(): QaChatState {
        // Under Protocol 3 both full and delta sync run the read-model engine in incremental mode
        // and also drain receipts afterwards.
        if (isProtocol3()) return synchronizeV3(fullSnapshot = false, drainReceiptsAfterDecrypt = true)
        val response = api.fullSync(session)
        // A legacy full sync replaces all messages, signals and locations instead of merging them.
        wireMessages.clear()
        response.chatMessages.forEach { wireMessages[it.id] = it }
        // For a duplicated ID the later list wins: outgoing overrides incoming, which overrides
        // history.
        signals.clear()
        (response.signalHistory + response.incomingSignals + response.outgoingSignals).forEach {
            signals[it.id] = it
        }
        locations.clear()
        latestQaLocations(response.locations).forEach { locations[it.ownerId] = it }
        // The first materialize gives enqueueDeliveredAfterDecrypt decrypted, authenticated
        // entries to act on; drainReceipts may then merge acknowledged messages with new receipt
        // times, so state is built a second time to show them.
        state = materialize(response.revision, response.contacts)
        enqueueDeliveredAfterDecrypt()
        drainReceipts()
        state = materialize(response.revision, response.contacts)
        return state
    }

    @Synchronized
    fun deltaSync(): QaChatState {
        if (isProtocol3()) return synchronizeV3(fullSnapshot = false, drainReceiptsAfterDecrypt = true)
        // Asks only for changes after the revision of the current snapshot.
        val response = api.deltaSync(session, state.revision)
        // When the server requires a reset, the delta is dropped and a legacy full sync runs
        // instead.
        if (response.resetRequired) return fullSync()
        // Starts from the current contacts by owner ID so the delta can add, replace or remove
        // single entries.
        val contacts = state.contacts.associateBy { it.ownerId }.toMutableMap()
        response.contacts.forEach {
            // A visible contact is added or replaced, and its location is dropped when it is no
            // longer shared with this account; a hidden contact loses both its entry and its
            // location.
            if (it.visible) {
                contacts[it.ownerId] = it
                if (!it.locationVisibleToCurrentAccount) locations.remove(it.ownerId)
            } else {
                contacts.remove(it.ownerId)
                locations.remove(it.ownerId)
            }
        }
        // Messages and signals are only added or replaced here; a delta never removes a stored
        // message.
        response.chatMessages.forEach { wireMessages[it.id] = it }
        response.changedSignals.forEach { signals[it.id] = it }
        // Removals run before new locations are stored, so an owner present in both lists keeps
        // the new location.
        response.unavailableLocationOwnerIds.forEach { locations.remove(it) }
        latestQaLocations(response.locations).forEach { locations[it.ownerId] = it }
        // Same two-pass materialize as fullSync, with contacts ordered by owner ID.
        state = materialize(response.revision, contacts.values.sortedBy { it.ownerId })
        enqueueDeliveredAfterDecrypt()
        drainReceipts()
        state = materialize(response.revision, contacts.values.sortedBy { it.ownerId })
        return state
    }

    /** Recipient-side UI acknowledgement for an authenticated inbound message. */
    @Synchronized
    fun markConversationRead(
        peerOwnerId: String,
        foreground: Boolean,
        visibleConversationOwnerId: String?,
    ) {
        // Read receipts are queued only while the app is in the foreground and this peer's
        // conversation is the one on screen.
        if (!foreground || visibleConversationOwnerId != peerOwnerId) return
        // Messages that already carry a server read time need no receipt.
        val authenticated = state.messages.filter { it.authenticatedDecryption }.map { it.id }.toSet()
        // Selects inbound messages from this peer to the current account that are authenticated
        // and have no read time yet.
        wireMessages.values
            .filter {
                it.senderOwnerId == peerOwnerId &&
                    it.recipientOwnerId == session.ownerId &&
                    it.id in authenticated &&
                    it.readAt == null
            }
            .forEach { receiptOutbox.enqueue(it.id, QaReceiptState.Read) }
        // When at least one receipt batch was sent under Protocol 3, the read model is synced
        // again to pick up the new receipt times; otherwise state is only rebuilt, which also
        // shows acknowledgements merged on the legacy path.
        if (drainReceiptCommands() && isProtocol3()) synchronizeV3(false, drainReceiptsAfterDecrypt = false)
        else state = materialize(state.revision, state.contacts)
    }

    /** Records a listened receipt once playback of an inbound media message has completed. */
    @Synchronized
    fun markMediaListened(messageId: String, playbackCompleted: Boolean) {
        // Does nothing until playback has finished, or when the message is unknown either as a
        // wire message or as a materialized entry.
        if (!playbackCompleted) return
        val message = wireMessages[messageId] ?: return
        val materialized = state.messages.firstOrNull { it.id == messageId } ?: return
        // Skips own messages, messages without media, and messages whose decryption did not
        // authenticate.
        if (message.senderOwnerId == session.ownerId ||
            message.mediaId == null ||
            !materialized.authenticatedDecryption
        ) return
        // An already listened message queues nothing, but receipts queued earlier are still
        // drained below.
        if (message.listenedAt == null) receiptOutbox.enqueue(message.id, QaReceiptState.Listened)
        if (drainReceiptCommands() && isProtocol3()) synchronizeV3(false, drainReceiptsAfterDecrypt = false)
        else state = materialize(state.revision, state.contacts)
    }

    /** Drains receipt lanes independently and removes only successful updates. */
    @Synchronized
    fun drainReceipts() {
        // On the legacy path this only merges acknowledged messages into wireMessages; state is
        // not rebuilt here, which is why fullSync and deltaSync materialize again after calling
        // it.
        if (drainReceiptCommands() && isProtocol3()) {
            synchronizeV3(fullSnapshot = false, drainReceiptsAfterDecrypt = false)
        }
    }

    // Sends every queued receipt, one receipt state at a time in enum order, looping on each state
    // until its queue is empty. A failing server call propagates and leaves that batch queued,
    // because removal comes only after the call returns. Returns true when at least one batch was
    // sent.
    private fun drainReceiptCommands(): Boolean {
        var changed = false
        QaReceiptState.entries.forEach { targetState ->
            while (true) {
                if (isProtocol3()) {
                    // prepareBatch returns null once nothing is queued for this state; the batch's
                    // operation ID goes to the server with the message IDs.
                    val batch = receiptOutbox.prepareBatch(targetState) ?: break
                    withCapabilityRefresh {
                        api.updateReceipts(
                            session,
                            targetState,
                            batch.intents.map { it.messageId },
                            batch.operationId,
                        )
                    }
                    // The V3 response is not applied locally; new receipt times arrive with the
                    // next read-model sync.
                    receiptOutbox.removeBatch(batch)
                    changed = true
                } else {
                    // An empty legacy batch ends the loop for this receipt state.
                    val batch = receiptOutbox.batch(targetState)
                    if (batch.isEmpty()) break
                    val acknowledged =
                        api.updateReceipts(session, targetState, batch.map { it.messageId })
                    // Legacy acknowledgements are merged so that media fields missing from the
                    // response are kept.
                    acknowledged.forEach(::mergeWireMessage)
                    receiptOutbox.remove(batch)
                    changed = true
                }
            }
        }
        return changed
    }

    /** The only signal Desktop may originate; legacy types are read-only. */
    @Synchronized
    fun enqueueSignal(recipientOwnerId: String, type: String): QaSignalCommand {
        // call_me is the only type accepted here; any other type throws before anything is queued.
        require(type == "call_me") { "Desktop may create only call_me signals; legacy types are read-only" }
        // The recipient must be one of the current contacts.
        requireNotNull(state.contacts.firstOrNull { it.ownerId == recipientOwnerId }) {
            "Signal recipient is unavailable"
        }
        // The idempotency key is derived from the command ID, so every resend of the same queued
        // command carries the same key.
        val id = UUID.randomUUID().toString()
        return QaSignalCommand(
            id = id,
            action = QaSignalAction.Create,
            recipientOwnerId = recipientOwnerId,
            type = type,
            idempotencyKey = "desktop-signal-$id",
        ).also(signalOutbox::enqueue)
    }

    /** Queues acknowledgement of a known signal. */
    @Synchronized
    fun enqueueSignalAcknowledge(signalId: String): QaSignalCommand =
        enqueueSignalAction(signalId, QaSignalAction.Acknowledge)

    /** Queues cancellation of a known signal. */
    @Synchronized
    fun enqueueSignalCancel(signalId: String): QaSignalCommand =
        enqueueSignalAction(signalId, QaSignalAction.Cancel)

    /** Applies only server-acknowledged signal authorities in durable FIFO order. */
    @Synchronized
    fun drainSignalOutbox(): List<QaSignal> {
        // Sends commands head first; a failing call propagates, leaves that command first in the
        // outbox, and loses the results collected so far.
        val accepted = mutableListOf<QaSignal>()
        while (true) {
            val command = signalOutbox.firstOrNull() ?: break
            val signal = when (command.action) {
                QaSignalAction.Create -> withCapabilityRefresh { api.createSignal(session, command) }
                QaSignalAction.Acknowledge -> withCapabilityRefresh {
                    // Acknowledge and cancel commands must carry the ID of the signal they act on.
                    api.acknowledgeSignal(session, requireNotNull(command.signalId), command.id)
                }
                QaSignalAction.Cancel -> withCapabilityRefresh {
                    api.cancelSignal(session, requireNotNull(command.signalId), command.id)
                }
            }
            // V3 signal authority is the next read-model snapshot, never this ack.
            if (!isProtocol3()) signals[signal.id] = signal
            // A command is removed only after the server call for it has returned.
            signalOutbox.remove(command.id)
            accepted += signal
        }
        // State is rebuilt even when nothing was sent.
        state = materialize(state.revision, state.contacts)
        return accepted
    }

    /** Encrypts an image, audio or file attachment and its metadata and queues them for upload. */
    @Synchronized
    fun enqueueMedia(
        recipientOwnerId: String,
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
        durationSeconds: Int? = null,
        caption: String = "",
    ): QaMediaOutboxItem {
        // MIME type is compared lowercased and trimmed, so " Image/PNG" is treated as image/png.
        val normalizedMime = mimeType.lowercase().trim()
        // Ogg audio must go through enqueueVoiceMedia, which inspects the stream and checks
        // profile eligibility.
        require(normalizedMime != "audio/ogg") {
            "voice.opus_ogg.v1 requires the strict voice enqueue path"
        }
        // Requires a type and a subtype of 1 to 111 characters each, starting with a letter or
        // digit and using only the listed symbols; a parameter such as ";charset=utf-8" fails the
        // match.
        require(normalizedMime.matches(Regex("^[a-z0-9][a-z0-9!#&^_.+-]{0,110}/[a-z0-9][a-z0-9!#&^_.+-]{0,110}$")))
        // Images may be up to 10 MiB (10,485,760 bytes); audio and every other type up to 8 MiB
        // (8,388,608 bytes).
        val limit =
            when {
                normalizedMime.startsWith("image/") -> 10 * 1_048_576
                normalizedMime.startsWith("audio/") -> 8 * 1_048_576
                else -> 8 * 1_048_576
            }
        // Empty content is rejected together with oversized content.
        require(bytes.isNotEmpty() && bytes.size <= limit) { "Media size is outside the Desktop bound" }
        if (normalizedMime.startsWith("audio/")) {
            // Audio needs a duration of 1 to 600 seconds; for other types durationSeconds is not
            // checked.
            require(durationSeconds != null && durationSeconds in 1..600) {
                "Audio duration is required and bounded"
            }
        }
        requireNotNull(state.contacts.firstOrNull { it.ownerId == recipientOwnerId }) {
            "Media recipient is unavailable"
        }
        val contact = state.contacts.first { it.ownerId == recipientOwnerId }
        // Media cannot be sent to a contact that has no published public key.
        val recipientPublicKey = checkNotNull(contact.publicKeyBase64) {
            "Media recipient has no E2EE public key"
        }
        // Images keep the caption, audio metadata is built from the bytes and ignores the caption,
        // and any other file gets a sanitized file name plus caption.
        val metadata = when {
            normalizedMime.startsWith("image/") -> MediaMetadata.imageV2(caption)
            normalizedMime.startsWith("audio/") -> MediaMetadata.voice(bytes)
            else -> MediaMetadata.fileV2(MediaMetadata.sanitizeFileName(fileName), caption)
        }
        // Content and metadata are each encrypted with their own ChatCrypto, and each one is
        // closed right after use.
        val encryptedBytes = withConversationCrypto(recipientOwnerId, recipientPublicKey) { crypto ->
            crypto.encryptBytes(bytes)
        }
        val encryptedMetadata = withConversationCrypto(recipientOwnerId, recipientPublicKey) { crypto ->
            crypto.encryptText(metadata)
        }
        // Both idempotency keys come from one item ID with different prefixes, so the upload and
        // the message send each keep a stable key across retries.
        val id = UUID.randomUUID().toString()
        return QaMediaOutboxItem(
            id = id,
            recipientOwnerId = recipientOwnerId,
            mimeType = normalizedMime,
            durationSeconds = durationSeconds,
            encryptedPayload = Base64.getEncoder()
                .encodeToString(encryptedBytes.toByteArray(Charsets.UTF_8)),
            messageCiphertext = encryptedMetadata,
            mediaIdempotencyKey = "desktop-media-$id",
            messageIdempotencyKey = "desktop-media-message-$id",
        ).also(mediaOutbox::enqueue)
    }

    // Asks the server whether this recipient can receive the voice profile; Protocol 3 and a known
    // contact are required.
    @Synchronized
    fun voiceProfileEligibility(recipientOwnerId: String): QaVoiceProfileEligibility {
        require(isProtocol3()) { "voice.opus_ogg.v1 send requires protocol 3" }
        requireNotNull(state.contacts.firstOrNull { it.ownerId == recipientOwnerId }) {
            "Voice recipient is unavailable"
        }
        return withCapabilityRefresh {
            api.voiceProfileEligibility(session, recipientOwnerId)
        }
    }

    @Synchronized
    fun enqueueVoiceMedia(
        recipientOwnerId: String,
        bytes: ByteArray,
        commandId: String = UUID.randomUUID().toString(),
    ): QaMediaOutboxItem {
        // Voice media exists only under Protocol 3.
        require(isProtocol3()) { "voice.opus_ogg.v1 send requires protocol 3" }
        // Checks the command ID both alone and inside both idempotency keys built from it, so a
        // valid ID cannot yield an invalid derived key.
        validateVoiceCommandId(commandId)
        // Queuing the same command ID again returns the queued item without encrypting again; the
        // same ID with another recipient or MIME type throws.
        mediaOutbox.snapshot().firstOrNull { it.id == commandId }?.let { existing ->
            require(
                existing.recipientOwnerId == recipientOwnerId &&
                    existing.mimeType == "audio/ogg"
            ) {
                "Voice command identity conflicts with another durable operation"
            }
            return existing
        }
        // Eligibility is refreshed at every send-path transition.
        val eligibility = voiceProfileEligibility(recipientOwnerId)
        // Blocked recipients give a 409 QaApiException with the voice-profile code and the count
        // of blocking devices.
        if (!eligibility.eligible) {
            throw QaApiException(
                409,
                VOICE_PROFILE_NOT_ELIGIBLE_CODE,
                "voice.opus_ogg.v1 is blocked by ${eligibility.blockingDeviceCount} active device(s)",
            )
        }
        // Duration, waveform and content hash come from inspecting the Ogg stream, not from the
        // caller.
        val inspection = VoiceOpusOggV1.inspectAndAnalyze(bytes)
        val contact = checkNotNull(state.contacts.firstOrNull { it.ownerId == recipientOwnerId }) {
            "Voice recipient is unavailable"
        }
        val recipientPublicKey = checkNotNull(contact.publicKeyBase64) {
            "Voice recipient has no E2EE public key"
        }
        // The inspected values go into the encrypted metadata, which validateMedia later checks
        // the downloaded audio against.
        val metadata = MediaMetadata.voiceV2(
            waveform = inspection.waveform,
            durationSeconds = inspection.durationSeconds,
            contentSha256 = inspection.contentSha256,
        )
        val encryptedBytes = withConversationCrypto(recipientOwnerId, recipientPublicKey) { crypto ->
            crypto.encryptBytes(bytes)
        }
        val encryptedMetadata = withConversationCrypto(recipientOwnerId, recipientPublicKey) { crypto ->
            crypto.encryptText(metadata)
        }
        // The item is stored with audio/ogg and the inspected duration; its ID is the caller's
        // command ID.
        return QaMediaOutboxItem(
            id = commandId,
            recipientOwnerId = recipientOwnerId,
            mimeType = "audio/ogg",
            durationSeconds = inspection.durationSeconds,
            encryptedPayload = Base64.getEncoder()
                .encodeToString(encryptedBytes.toByteArray(Charsets.UTF_8)),
            messageCiphertext = encryptedMetadata,
            mediaIdempotencyKey = "desktop-media-$commandId",
            messageIdempotencyKey = "desktop-media-message-$commandId",
        ).also(mediaOutbox::enqueue)
    }

    @Synchronized
    fun drainMediaOutbox(): List<QaWireChatMessage> {
        val accepted = mutableListOf<QaWireChatMessage>()
        // Drains until the media outbox is empty; a failure propagates and keeps the failing item
        // first.
        while (mediaOutbox.firstOrNull() != null) {
            accepted += drainNextMediaCommand().second
        }
        // State is rebuilt once, after the whole drain.
        state = materialize(state.revision, state.contacts)
        return accepted
    }

    /** Drains older durable media first, then returns only the requested command's result. */
    @Synchronized
    fun drainMediaOutboxUntil(commandId: String): QaWireChatMessage {
        // The command must already be queued; otherwise the loop below would run until the outbox
        // is empty and then throw.
        require(mediaOutbox.snapshot().any { it.id == commandId }) {
            "Voice media command is not queued"
        }
        // Older items ahead of the requested command are sent first and their results dropped; the
        // loop stops at the matching ID or at the first failure.
        while (true) {
            val (drainedId, message) = drainNextMediaCommand()
            if (drainedId == commandId) {
                state = materialize(state.revision, state.contacts)
                return message
            }
        }
    }

    private fun drainNextMediaCommand(): Pair<String, QaWireChatMessage> {
        // Works on the head of the media outbox only.
        var item = checkNotNull(mediaOutbox.firstOrNull()) { "Media outbox is empty" }
        // An item already marked as uploaded skips the upload, so a failed message send is retried
        // without uploading the content again. markUploaded returns the item with its stored media
        // ID, which replaces the local copy.
        val uploadedMediaId = item.uploadedMediaId
            ?: run {
                requireVoiceMediaEligibility(item)
                withCapabilityRefresh { api.uploadMedia(session, item) }.id
                    .also { item = mediaOutbox.markUploaded(item.id, it) }
            }
        // Eligibility is checked again before the message send, so a voice item that is uploaded
        // here is checked twice.
        requireVoiceMediaEligibility(item)
        val message = withCapabilityRefresh {
            api.sendMediaChat(session, item, uploadedMediaId)
        }
        // Only the legacy path stores the returned message; Protocol 3 waits for the next
        // read-model sync.
        if (!isProtocol3()) wireMessages[message.id] = message
        // The item leaves the outbox only after the message send has returned.
        mediaOutbox.remove(item.id)
        return item.id to message
    }

    // Only audio/ogg items are checked; any other media passes without a server call.
    private fun requireVoiceMediaEligibility(item: QaMediaOutboxItem) {
        if (item.mimeType != "audio/ogg") return
        val eligibility = withCapabilityRefresh {
            api.voiceProfileEligibility(session, item.recipientOwnerId)
        }
        if (!eligibility.eligible) {
            throw QaApiException(
                409,
                VOICE_PROFILE_NOT_ELIGIBLE_CODE,
                "voice.opus_ogg.v1 is blocked by ${eligibility.blockingDeviceCount} active device(s)",
            )
        }
    }

    /** Returns a validated decrypted media file, downloading and caching it when needed. */
    @Synchronized
    fun hydrateMedia(messageId: String): Path {
        // The message must be known and must carry a media ID.
        val message = checkNotNull(wireMessages[messageId]) { "Media message is unavailable" }
        val mediaId = checkNotNull(message.mediaId) { "Message has no media" }
        // A cached file is returned as is, except voice media, which is checked again against the
        // current metadata each time it is read from cache.
        mediaCache.get(mediaId)?.let { cached ->
            if (message.mediaMimeType == "audio/ogg") {
                // The file size is checked before reading, so an oversized cache file is never
                // loaded into memory.
                val length = Files.size(cached)
                require(length in 1L..VoiceOpusOggV1.MaxPlaintextBytes.toLong()) {
                    "Cached voice media exceeds profile bound"
                }
                // Cached voice bytes are revalidated against the current metadata;
                // invalid files are removed.
                val cachedBytes = Files.readAllBytes(cached)
                // A cached voice file that fails validation is deleted (a failed delete is
                // ignored) and the validation error is rethrown; the read bytes are zero-filled
                // either way.
                try {
                    validateMedia(message, cachedBytes)
                } catch (error: Throwable) {
                    runCatching { Files.deleteIfExists(cached) }
                    throw error
                } finally {
                    cachedBytes.fill(0)
                }
            }
            return cached
        }
        // The peer is the other side of the message; for an own message with no recipient this
        // throws.
        val peerOwnerId = (if (message.senderOwnerId == session.ownerId) message.recipientOwnerId else message.senderOwnerId)
            ?: throw IllegalStateException("Media peer is unavailable")
        val contact = state.contacts.firstOrNull { it.ownerId == peerOwnerId }
        val peerPublicKey = checkNotNull(contact?.publicKeyBase64) { "Media peer has no E2EE public key" }
        // The downloaded body is read as UTF-8 text and passed to decryptBytes.
        val encryptedPayload = api.downloadEncryptedMedia(session, mediaId).toString(Charsets.UTF_8)
        val plaintext =
            withConversationCrypto(peerOwnerId, peerPublicKey) { crypto ->
                crypto.decryptBytes(encryptedPayload)
            }
        // Decrypted bytes are validated before caching; cacheDecryptedMedia wipes them whether
        // caching succeeds or not.
        return cacheDecryptedMedia(mediaCache, mediaId, plaintext) { bytes ->
            validateMedia(message, bytes)
        }
    }

    /** Encrypts immediately, stores only ciphertext durably, and never sends here. */
    @Synchronized
    fun enqueueText(recipientOwnerId: String, plaintext: String): QaOutboxItem {
        // The recipient must be a current contact with a public key.
        val contact = state.contacts.firstOrNull { it.ownerId == recipientOwnerId }
            ?: throw IllegalStateException("Chat contact is unavailable")
        val recipientPublicKey = checkNotNull(contact.publicKeyBase64) {
            "Chat contact has no E2EE public key"
        }
        // Plaintext is trimmed before encryption; only the ciphertext leaves this method.
        val ciphertext = withConversationCrypto(recipientOwnerId, recipientPublicKey) { crypto ->
            crypto.encryptText(plaintext.trim())
        }
        // Message ID and idempotency key come from one UUID, so a resend of the queued item uses
        // the same key.
        val messageId = UUID.randomUUID().toString()
        return QaOutboxItem(
            id = messageId,
            recipientOwnerId = recipientOwnerId,
            ciphertext = ciphertext,
            idempotencyKey = "desktop-chat-$messageId",
        ).also(outbox::enqueue)
    }

    /** Sends queued messages in FIFO order and removes only server-acknowledged items. */
    @Synchronized
    fun drainOutbox(): List<QaWireChatMessage> {
        val accepted = mutableListOf<QaWireChatMessage>()
        while (true) {
            // Sends head first and returns the accepted list once the outbox is empty; a failure
            // propagates, keeps the item queued and drops the list collected so far.
            val item = outbox.firstOrNull() ?: return accepted
            val response = withCapabilityRefresh { api.sendChat(session, item) }
            // Only the legacy path stores the server's copy; Protocol 3 waits for the read model.
            if (!isProtocol3()) wireMessages[response.id] = response
            outbox.remove(item.id)
            accepted += response
        }
    }

    /**
     * Durably enqueues a V3 text edit or media-caption edit. The replacement is
     * encrypted once before it is queued; attachment names are taken from the
     * materialized message entry.
     */
    @Synchronized
    fun enqueueMessageEdit(messageId: String, replacementTextOrCaption: String): QaChatMutationCommand {
        // Edits are available only under Protocol 3, and only for messages sent by the current
        // account.
        require(isProtocol3()) { "Desktop message editing requires Protocol 3" }
        val message = checkNotNull(wireMessages[messageId]) { "Message is unavailable" }
        require(message.senderOwnerId == session.ownerId) { "Only the original sender may edit a message" }
        // The materialized entry is needed for the attachment kind and file name, which live in
        // decrypted metadata.
        val materialized = checkNotNull(state.messages.firstOrNull { it.id == messageId }) {
            "Message is unavailable"
        }
        val recipientOwnerId =
            checkNotNull(message.recipientOwnerId) { "Message recipient is unavailable" }
        val recipientPublicKey = checkNotNull(
            state.contacts.firstOrNull { it.ownerId == recipientOwnerId }?.publicKeyBase64,
        ) { "Message recipient has no E2EE public key" }
        // A text edit is trimmed and must not end up empty; a media edit rebuilds the metadata
        // with the new caption, which is not trimmed.
        val plaintext = if (message.mediaId == null) {
            replacementTextOrCaption.trim().also { require(it.isNotEmpty()) { "Text message cannot be empty" } }
        } else {
            // Audio messages cannot get captions, and only image and file attachments with decoded
            // metadata can be edited; a file edit keeps the original file name, so "report.pdf"
            // with new caption "v2" becomes fileV2("report.pdf", "v2").
            check(message.mediaMimeType?.startsWith("audio/") != true) { "Voice captions are not supported" }
            when (materialized.mediaKind) {
                MediaMetadata.Kind.Image -> MediaMetadata.imageV2(replacementTextOrCaption)
                MediaMetadata.Kind.File -> MediaMetadata.fileV2(
                    requireNotNull(materialized.mediaFileName),
                    replacementTextOrCaption,
                )
                else -> error("Attachment metadata is unavailable or incompatible")
            }
        }
        val ciphertext = withConversationCrypto(recipientOwnerId, recipientPublicKey) {
            it.encryptText(plaintext)
        }
        // The operation ID is random and fixed when queued, so every resend of this command
        // carries the same ID.
        val id = "desktop-chat-edit-${UUID.randomUUID()}"
        return QaChatMutationCommand(
            operationId = id,
            action = QaChatMutationAction.Edit,
            messageId = message.id,
            expectedUpdatedAt = message.updatedAt ?: "none",
            ciphertext = ciphertext,
        ).also {
            // The outbox is checked only after encryption; without one the command is built but
            // not queued and the call throws.
            requireNotNull(chatMutationOutbox) { "Durable chat mutation outbox is unavailable" }.enqueue(it)
        }
    }

    /** Durably enqueues deletion of an own message without any message content. */
    @Synchronized
    fun enqueueMessageDelete(messageId: String): QaChatMutationCommand {
        // Deletion has the same Protocol-3 and sender rules as editing, and the command carries no
        // ciphertext.
        require(isProtocol3()) { "Desktop message deletion requires Protocol 3" }
        val message = checkNotNull(wireMessages[messageId]) { "Message is unavailable" }
        require(message.senderOwnerId == session.ownerId) { "Only the original sender may delete a message" }
        val id = "desktop-chat-delete-${UUID.randomUUID()}"
        return QaChatMutationCommand(
            operationId = id,
            action = QaChatMutationAction.Delete,
            messageId = message.id,
            expectedUpdatedAt = message.updatedAt ?: "none",
        ).also {
            requireNotNull(chatMutationOutbox) { "Durable chat mutation outbox is unavailable" }.enqueue(it)
        }
    }

    /** Sends one V3 mutation at a time and applies the resulting durable snapshot. */
    @Synchronized
    fun drainChatMutationOutbox(): List<QaChatMutationCommand> {
        // Requires Protocol 3 and a durable mutation outbox before anything is sent.
        require(isProtocol3()) { "Desktop message mutations require Protocol 3" }
        val mutationOutbox = requireNotNull(chatMutationOutbox) {
            "Durable chat mutation outbox is unavailable"
        }
        val committed = mutableListOf<QaChatMutationCommand>()
        while (true) {
            // Returns the committed commands once the outbox is empty; a failing call propagates
            // and leaves that command first.
            val item = mutationOutbox.firstOrNull() ?: return committed
            withCapabilityRefresh {
                when (item.action) {
                    // An edit command must carry ciphertext; the operation ID and expected update
                    // time go to the server unchanged.
                    QaChatMutationAction.Edit -> api.editChat(
                        session,
                        item.messageId,
                        requireNotNull(item.ciphertext),
                        item.operationId,
                        item.expectedUpdatedAt,
                    )
                    QaChatMutationAction.Delete -> api.deleteChat(
                        session,
                        item.messageId,
                        item.operationId,
                        item.expectedUpdatedAt,
                    )
                }
            }
            // Persist the authoritative V3 snapshot before removing the command.
            synchronizeV3(fullSnapshot = false, drainReceiptsAfterDecrypt = false)
            // If the sync fails, the command stays queued and a later drain resends it with the
            // same operation ID.
            mutationOutbox.remove(item.operationId)
            committed += item
        }
    }

    // The protocol is read from the current session on each call, so it can differ after a session
    // refresh.
    private fun isProtocol3(): Boolean = session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL

    // Runs one read-model sync and applies it, then queues delivered receipts for newly decrypted
    // messages. When drainReceiptsAfterDecrypt is set and a receipt batch was sent, it syncs again
    // so the new receipt times show up in state.
    private fun synchronizeV3(
        fullSnapshot: Boolean,
        drainReceiptsAfterDecrypt: Boolean,
    ): QaChatState {
        val store = requireNotNull(v3ReadModel) {
            "Protocol-3 runtime requires its durable read model"
        }
        // The engine is built inside the retried block, so a retry after a capability refresh uses
        // the refreshed session.
        val model = withCapabilityRefresh {
            val engine = QaV3SyncEngine(session, api, store)
            if (fullSnapshot) engine.fullSnapshot() else engine.synchronize()
        }
        applyV3ReadModel(model)
        enqueueDeliveredAfterDecrypt()
        if (drainReceiptsAfterDecrypt && drainReceiptCommands()) {
            applyV3ReadModel(
                withCapabilityRefresh { QaV3SyncEngine(session, api, store).synchronize() },
            )
        }
        return state
    }

    /**
     * Applies the durable V3 snapshot; messages that are no longer present in it
     * are dropped from local state.
     */
    private fun applyV3ReadModel(model: QaV3ReadModel) {
        // A read model for another owner ID is rejected before any local state changes.
        require(model.ownerId == session.ownerId) { "Protocol-3 read model belongs to another account" }
        // Contacts are parsed in key order of the stored map.
        val contacts = model.contacts.toSortedMap().values
            .map { parseQaContact(JSONObject(it)) }
        val previousContactKeys = state.contacts.associate { it.ownerId to it.publicKeyBase64 }
        val nextContactKeys = contacts.associate { it.ownerId to it.publicKeyBase64 }
        val nextChatPayloads = model.chatMessages
        // Messages are reused when neither the raw payloads nor any contact's public key changed.
        val contactKeysUnchanged = previousContactKeys == nextContactKeys
        val canReuseMessages = canReuseV3MaterializedMessages(
            v3ChatPayloads,
            nextChatPayloads,
            previousContactKeys,
            nextContactKeys,
        )
        // While keys are unchanged, only payloads that differ are processed again; a changed key
        // gives null, which forces every message to be parsed and decrypted again.
        val changedMessageIds = if (contactKeysUnchanged) {
            changedV3ChatPayloadIds(
                previous = v3ChatPayloads,
                current = nextChatPayloads,
            )
        } else {
            null
        }
        if (!canReuseMessages) {
            if (changedMessageIds == null) {
                // Full rebuild: every stored payload is parsed again in key order.
                wireMessages.clear()
                nextChatPayloads.toSortedMap().values.forEach { raw ->
                    val wire = parseV3Message(JSONObject(raw))
                    wireMessages[wire.id] = wire
                }
            } else {
                // Targeted update: with previous {a, b="y"} and current {b="z", c}, the changed
                // IDs are a, b and c; a is removed, b and c are parsed again.
                changedMessageIds.forEach { messageId ->
                    val raw = nextChatPayloads[messageId]
                    if (raw == null) {
                        wireMessages.remove(messageId)
                    } else {
                        val wire = parseV3Message(JSONObject(raw))
                        // A payload whose own ID differs from its map key is rejected.
                        require(wire.id == messageId) {
                            "Protocol-3 chat payload ID does not match its entity key"
                        }
                        wireMessages[messageId] = wire
                    }
                }
            }
            // The media cache keeps only media still referenced by a stored message; this runs
            // only when messages changed.
            val retainedMediaIds = wireMessages.values.asSequence()
                .mapNotNull { it.mediaId }
                .toSet()
            mediaCache.retainOnly(retainedMediaIds)
            v3ChatPayloads = nextChatPayloads
        }
        // Signals and locations are always rebuilt in full from the model, whether messages
        // changed or not.
        signals.clear()
        model.signals.toSortedMap().values.forEach { raw ->
            val signal = parseV3Signal(JSONObject(raw))
            signals[signal.id] = signal
        }
        locations.clear()
        latestQaLocations(model.locations.toSortedMap().values.map { parseQaLocation(JSONObject(it)) })
            .forEach { locations[it.ownerId] = it }
        // Reused messages take priority in materialize; otherwise the changed IDs select a
        // targeted update, and null selects a full rebuild.
        val reusableMessages = if (canReuseMessages) state.messages else null
        val changedForTargetedUpdate = changedMessageIds.takeUnless { canReuseMessages }
        state = materialize(
            model.revision,
            contacts,
            reusableMessages = reusableMessages,
            incrementallyChangedMessageIds = changedForTargetedUpdate,
        )
    }

    // Required fields are read with getString, so a missing one throws a JSONException; optional
    // fields go through the nullable helpers.
    private fun parseV3Message(value: JSONObject): QaWireChatMessage = QaWireChatMessage(
        id = value.getString("id"),
        senderDeviceId = value.getString("sender_device_id"),
        senderOwnerId = value.getString("sender_owner_id"),
        recipientOwnerId = value.nullableString("recipient_owner_id"),
        ciphertext = value.getString("ciphertext"),
        createdAt = value.getString("created_at"),
        deliveredAt = value.nullableString("delivered_at"),
        readAt = value.nullableString("read_at"),
        listenedAt = value.nullableString("listened_at"),
        mediaId = value.nullableString("media_id"),
        mediaMimeType = value.nullableString("media_mime_type"),
        mediaSizeBytes = value.nullableInt("media_size_bytes"),
        mediaDurationSeconds = value.nullableInt("media_duration_seconds"),
        updatedAt = value.nullableString("updated_at"),
    )

    private fun parseV3Signal(value: JSONObject): QaSignal = QaSignal(
        id = value.getString("id"),
        type = value.getString("type"),
        senderOwnerId = value.getString("sender_owner_id"),
        recipientOwnerId = value.nullableString("recipient_owner_id"),
        acknowledgedAt = value.nullableString("acknowledged_at"),
        canceledAt = value.nullableString("canceled_at"),
        createdAt = value.nullableString("created_at"),
    )

    // A missing, null or blank value is returned as null.
    private fun JSONObject.nullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else getString(name).takeIf(String::isNotBlank)

    // A missing or null value is returned as null; any other value must read as an Int.
    private fun JSONObject.nullableInt(name: String): Int? =
        if (!has(name) || isNull(name)) null else getInt(name)

    /**
     * On a stale V3 device capability, refreshes the session once and retries
     * the call once.
     */
    private fun <T> withCapabilityRefresh(block: () -> T): T = try {
        block()
    } catch (error: QaApiException) {
        if (!isProtocol3() ||
            error.statusCode != 409 ||
            error.code != "device_capability_stale"
        ) {
            throw error
        }
        // The refreshed session is first passed to the callback and only then stored; if the
        // callback throws, the refreshed session is closed and the old one stays in use.
        val obsolete = session
        val refreshed = api.refreshV3Capabilities(obsolete)
        try {
            onSessionRefreshed(refreshed)
            session = refreshed
        } catch (refreshFailure: Throwable) {
            refreshed.close()
            throw refreshFailure
        }
        // The old session is closed only after the new one is in place.
        obsolete.close()
        // The block runs once more in full; it reads the session property again, so it sees the
        // refreshed session, and a second failure propagates.
        block()
    }

    // Builds a new snapshot from the stored maps. Messages come from a reused list, a full
    // decryption of every wire message, or an update of only the given IDs on top of the current
    // entries. Conversation cryptos are cached per peer during this call and closed afterwards,
    // even on failure.
    private fun materialize(
        revision: Long,
        contacts: Collection<QaContact>,
        reusableMessages: List<QaConversationEntry>? = null,
        incrementallyChangedMessageIds: Set<String>? = null,
    ): QaChatState {
        val contactsByOwner = contacts.associateBy { it.ownerId }
        val conversationCryptos = MaterializationConversationCryptoCache { peerOwnerId, peerPublicKey ->
            createConversationCrypto(peerOwnerId, peerPublicKey)
        }
        val messages = try {
            when {
                reusableMessages != null -> reusableMessages
                incrementallyChangedMessageIds == null -> wireMessages.values.mapNotNull {
                    materializeMessage(it, contactsByOwner, conversationCryptos)
                }.sortedBy { it.createdAt }
                else -> {
                    // A changed ID with no wire message, or one that cannot be materialized, is
                    // removed; any other changed ID is decrypted again and replaces its entry.
                    val entriesById = state.messages.associateBy { it.id }.toMutableMap()
                    incrementallyChangedMessageIds.forEach { messageId ->
                        val entry =
                            wireMessages[messageId]?.let { wire ->
                                materializeMessage(wire, contactsByOwner, conversationCryptos)
                            }
                        if (entry == null) entriesById.remove(messageId) else entriesById[messageId] = entry
                    }
                    entriesById.values.sortedBy { it.createdAt }
                }
            }
        } finally {
            conversationCryptos.close()
        }
        // Signals are ordered by creation time; signals without one sort first.
        val allSignals = signals.values.sortedBy { it.createdAt }
        val orderedContacts = contacts.sortedBy { it.ownerId }
        return QaChatState(
            revision = revision,
            contacts = orderedContacts,
            messages = messages,
            incomingSignals = allSignals.filter {
                // Incoming signals are those from other accounts that are neither acknowledged nor
                // canceled; outgoing ones include every own signal, whatever its status.
                it.senderOwnerId != session.ownerId && it.acknowledgedAt == null && it.canceledAt == null
            },
            outgoingSignals = allSignals.filter { it.senderOwnerId == session.ownerId },
            signalHistory = allSignals,
            locations = locations.values
                .filter { contactsByOwner[it.ownerId]?.locationVisibleToCurrentAccount == true }
                .sortedBy { it.ownerId },
        )
    }

    private fun materializeMessage(
        message: QaWireChatMessage,
        contactsByOwner: Map<String, QaContact>,
        conversationCryptos: MaterializationConversationCryptoCache,
    ): QaConversationEntry? {
        // A message whose peer is missing, not a current contact, or without a public key gives
        // null and is left out of state.
        val peerOwnerId = (if (message.senderOwnerId == session.ownerId) message.recipientOwnerId else message.senderOwnerId)
            ?: return null
        val contact = contactsByOwner[peerOwnerId] ?: return null
        val peerPublicKey = contact.publicKeyBase64 ?: return null
        // A decryption failure is replaced by a fixed placeholder text and leaves the entry
        // unauthenticated.
        val decryptionResult = runCatching {
            conversationCryptos.get(peerOwnerId, peerPublicKey).decryptText(message.ciphertext)
        }
        val decryptedText = decryptionResult.getOrDefault("Сообщение не удалось расшифровать")
        // Voice metadata is decoded from every decrypted text; for messages that are not voice it
        // is expected to come back null, leaving the waveform empty.
        val voiceMetadata = MediaMetadata.decodeVoiceMetadata(decryptedText)
        val waveform = voiceMetadata?.waveform.orEmpty()
        val mediaMetadata = message.mediaMimeType?.let { MediaMetadata.decodeMedia(decryptedText, it) }
        val attachmentName = mediaMetadata?.fileName
        // Media other than audio must have decodable metadata to count as authentic; text and
        // audio messages do not need it.
        val requiresMetadata = message.mediaId != null &&
            message.mediaMimeType?.startsWith("audio/") != true
        val authenticMetadata = !requiresMetadata || mediaMetadata != null
        // Display text comes first from missing required metadata, then from the metadata kind
        // (caption, or a fixed label or file name when the caption is empty), then from the MIME
        // type, and last from the attachment name or decrypted text.
        return QaConversationEntry(
            message.id,
            peerOwnerId,
            message.senderOwnerId,
            when {
                requiresMetadata && mediaMetadata == null -> "Вложение недоступно"
                mediaMetadata?.kind == MediaMetadata.Kind.Image ->
                    mediaMetadata.caption.ifEmpty { "Фото" }
                mediaMetadata?.kind == MediaMetadata.Kind.File ->
                    mediaMetadata.caption.ifEmpty { requireNotNull(attachmentName) }
                else -> when {
                    message.mediaMimeType?.startsWith("image/") == true -> "Фото"
                    message.mediaMimeType?.startsWith("audio/") == true -> "Голосовое сообщение"
                    else -> attachmentName ?: decryptedText
                }
            },
            message.createdAt,
            false,
            message.deliveredAt,
            message.readAt,
            message.listenedAt,
            message.mediaId,
            message.mediaMimeType,
            message.mediaSizeBytes,
            message.mediaDurationSeconds,
            attachmentName,
            mediaMetadata?.caption.orEmpty(),
            mediaMetadata?.kind,
            message.updatedAt,
            waveform,
            voiceMetadata,
            decryptionResult.isSuccess && authenticMetadata,
        )
    }

    // Queues a delivered receipt for each inbound, authenticated message that has no delivered
    // time yet.
    private fun enqueueDeliveredAfterDecrypt() {
        // Only authenticated inbound messages are acknowledged as delivered.
        state.messages
            .filter {
                it.senderOwnerId != session.ownerId &&
                    it.authenticatedDecryption &&
                    it.deliveredAt == null
            }
            .forEach { receiptOutbox.enqueue(it.id, QaReceiptState.Delivered) }
    }

    // Receipt acknowledgements replace the stored message but keep its earlier media fields
    // wherever the update leaves them null.
    private fun mergeWireMessage(updated: QaWireChatMessage) {
        val previous = wireMessages[updated.id]
        wireMessages[updated.id] = previous?.let {
            updated.copy(
                mediaId = updated.mediaId ?: it.mediaId,
                mediaMimeType = updated.mediaMimeType ?: it.mediaMimeType,
                mediaSizeBytes = updated.mediaSizeBytes ?: it.mediaSizeBytes,
                mediaDurationSeconds = updated.mediaDurationSeconds ?: it.mediaDurationSeconds,
            )
        } ?: updated
    }

    private fun enqueueSignalAction(
        signalId: String,
        action: QaSignalAction,
    ): QaSignalCommand {
        // Only signals present in the local signal map can be acknowledged or canceled.
        require(signals.containsKey(signalId)) { "Signal is unavailable" }
        // Reuse an already queued command for the same signal and action.
        signalOutbox.snapshot().firstOrNull {
            it.action == action && it.signalId == signalId
        }?.let { return it }
        return QaSignalCommand(
            id = UUID.randomUUID().toString(),
            action = action,
            signalId = signalId,
        ).also(signalOutbox::enqueue)
    }

    // Checks decrypted media before it is cached or returned.
    private fun validateMedia(message: QaWireChatMessage, bytes: ByteArray) {
        val mime = checkNotNull(message.mediaMimeType) { "Media MIME type is missing" }
        // Uses the same size limits as enqueueMedia: 10 MiB for images, 8 MiB otherwise, with
        // empty content rejected.
        val maximum = if (mime.startsWith("image/")) 10 * 1_048_576 else 8 * 1_048_576
        require(bytes.isNotEmpty() && bytes.size <= maximum) { "Decrypted media exceeds Desktop bound" }
        // A server-declared size must be at least the decrypted length; a missing declared size
        // passes.
        require(message.mediaSizeBytes == null || message.mediaSizeBytes >= bytes.size) {
            "Encrypted media metadata is inconsistent"
        }
        // Ogg voice content must match the metadata that came authenticated with the message.
        if (mime == "audio/ogg") {
            // Voice content must match its authenticated E2EE v2 metadata.
            require(bytes.size <= VoiceOpusOggV1.MaxPlaintextBytes) {
                "Voice media exceeds profile bound"
            }
            // The decrypted entry must exist in current state, so voice media cannot be validated
            // before its message has been materialized.
            val plaintextMessage = state.messages.firstOrNull { it.id == message.id }
                ?: throw IllegalStateException("Voice message plaintext metadata is unavailable")
            require(plaintextMessage.authenticatedDecryption) {
                "Voice message metadata did not authenticate"
            }
            val metadata = checkNotNull(plaintextMessage.voiceMetadata) {
                "Voice v2 metadata is missing"
            }
            require(metadata.profile == "voice.opus_ogg.v1" && metadata.accepts(bytes, mime)) {
                "Voice content does not match authenticated metadata"
            }
            // The content is inspected again so its real duration can be compared with the
            // metadata and with the server's duration hint.
            val inspected = VoiceOpusOggV1.inspectAndAnalyze(bytes)
            require(metadata.durationSeconds == inspected.durationSeconds) {
                "Voice duration does not match authenticated metadata"
            }
            require(
                message.mediaDurationSeconds == null ||
                    message.mediaDurationSeconds == inspected.durationSeconds,
            ) {
                "Untrusted server voice duration hint does not match content"
            }
            // Both waveforms are resampled, scaled by 255 and rounded before comparing, so 0.5
            // becomes 128 on both sides.
            val expectedWaveform = MediaMetadata.resampleWaveform(metadata.waveform).map {
                (it * 255f).roundToInt()
            }
            val actualWaveform = MediaMetadata.resampleWaveform(inspected.waveform).map {
                (it * 255f).roundToInt()
            }
            require(expectedWaveform == actualWaveform) {
                "Voice waveform does not match the finalized encoded profile"
            }
        }
        // Each supported image type must begin with its own fixed signature bytes; any other image
        // MIME type fails.
        if (mime.startsWith("image/")) {
            val isValidImage = when (mime) {
                "image/png" -> bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(
                    byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a),
                )
                "image/jpeg" -> bytes.size >= 3 && bytes[0] == 0xff.toByte() &&
                    bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte()
                "image/webp" -> bytes.size >= 12 &&
                    String(bytes.copyOfRange(0, 4), Charsets.US_ASCII) == "RIFF" &&
                    String(bytes.copyOfRange(8, 12), Charsets.US_ASCII) == "WEBP"
                "image/gif" -> bytes.size >= 6 && String(bytes.copyOfRange(0, 6), Charsets.US_ASCII)
                    .let { it == "GIF87a" || it == "GIF89a" }
                else -> false
            }
            require(isValidImage) { "Image signature does not match a safe supported format" }
        }
    }

    // The ChatCrypto is closed when the block returns or throws.
    private fun <T> withConversationCrypto(
        peerOwnerId: String,
        peerPublicKey: String,
        block: (ChatCrypto) -> T,
    ): T = createConversationCrypto(peerOwnerId, peerPublicKey).use(block)

    // The conversation key is derived inside usePrivateKey; the local key array is zero-filled
    // once ChatCrypto has been built, or when building it fails.
    private fun createConversationCrypto(
        peerOwnerId: String,
        peerPublicKey: String,
    ): ChatCrypto {
        var conversationKey: ByteArray? = null
        session.usePrivateKey { privateKey ->
            conversationKey = AccountCrypto.conversationKey(
                ownOwnerId = session.ownerId,
                ownPrivateKey = privateKey,
                peerOwnerId = peerOwnerId,
                peerPublicKeyBase64 = peerPublicKey,
            )
        }
        return try {
            ChatCrypto(requireNotNull(conversationKey))
        } finally {
            conversationKey?.fill(0)
        }
    }
}

/**
 * Error code used in the 409 QaApiException thrown when a recipient is not eligible for voice.
 */
internal const val VOICE_PROFILE_NOT_ELIGIBLE_CODE = "voice_profile_not_eligible"

/**
 * Validates the command ID and both idempotency keys built from it, then returns the ID unchanged.
 */
internal fun validateVoiceCommandId(value: String): String {
    QaProtocolV3Mutation.validateOperationId(value)
    QaProtocolV3Mutation.validateOperationId("desktop-media-$value")
    QaProtocolV3Mutation.validateOperationId("desktop-media-message-$value")
    return value
}

/**
 * An identical map reference is accepted without comparing entries; otherwise payloads are
 * compared by content, and public keys must also be equal.
 */
internal fun canReuseV3MaterializedMessages(
    previousChatPayloads: Map<String, String>,
    currentChatPayloads: Map<String, String>,
    previousPublicKeys: Map<String, String?>,
    currentPublicKeys: Map<String, String?>,
): Boolean = (previousChatPayloads === currentChatPayloads || previousChatPayloads == currentChatPayloads) &&
    previousPublicKeys == currentPublicKeys

/**
 * Compares the union of both key sets, so an ID present in only one map counts as changed because
 * the other side gives null.
 */
internal fun changedV3ChatPayloadIds(
    previous: Map<String, String>,
    current: Map<String, String>,
): Set<String> = (previous.keys + current.keys)
    .filterTo(linkedSetOf()) { id -> previous[id] != current[id] }

/**
 * Returns the cached path only after validate passes; a failure in validate or put propagates.
 */
internal fun cacheDecryptedMedia(
    mediaCache: BoundedMediaCache,
    mediaId: String,
    plaintext: ByteArray,
    validate: (ByteArray) -> Unit,
): Path {
    try {
        validate(plaintext)
        return mediaCache.put(mediaId, plaintext)
    } finally {
        // Wipe the decrypted bytes whether or not caching succeeded.
        plaintext.fill(0)
    }
}
