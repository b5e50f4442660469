/*
 * Talks to the account, sync, chat, signal, media, appearance and presence endpoints over one
 * runtime channel: the production protocol-3 channel or an isolated QA server. Most public
 * operations check their inputs and the session's protocol first. They then go through
 * authenticated, authenticatedRaw or requestEnrollment, which use the production transport on
 * ProductionV3 or requestQa and requestRawQa with the QA HttpClient on IsolatedQa. JSON response
 * bodies pass through rawResponseBody, which enforces a byte bound, zeroes the buffer and turns
 * non-2xx statuses into QaApiException before anything is parsed. For protocol-3 sessions the
 * matching QaProtocolV3Mutation is built first, so anything it throws stops the call before a
 * request goes out. The channel is fixed at construction, and the init block rejects voice
 * advertisement or enrollment bindings that do not fit it.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.crypto.AccountCrypto
import com.talvira.desktop.core.crypto.AccountIdentity
import com.talvira.desktop.core.storage.DesktopProtocolState
import com.talvira.desktop.core.storage.DesktopSession
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every QA client built with the default argument shares this client: a 5-second connect timeout
 * and HTTP/1.1. Each request sets its own read timeout on its request builder instead.
 */
private val SharedQaHttpClient: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5L)).version(HttpClient.Version.HTTP_1_1).build()

/**
 * A null revision leaves the sync_applied_revision key out entirely, and a negative one throws
 * before anything is built. For example, (true, 12) gives
 * {"active":true,"sync_applied_revision":12} and (false, null) gives {"active":false}.
 */
fun qaForegroundPresencePayload(active: Boolean, syncAppliedRevision: Long?): JSONObject {
    syncAppliedRevision?.let { revision ->
        if (revision < 0L) {
            throw IllegalArgumentException("Applied sync revision is invalid")
        }
    }
    return JSONObject()
        .put("active", active)
        .apply {
            syncAppliedRevision?.let { put("sync_applied_revision", it) }
        }
}

/**
 * The primary constructor is private. Callers get a QA client through the secondary constructor or
 * a production client through production(), which passes a null HttpClient. Production branches
 * never use the client, and QA branches dereference it with requireNotNull.
 */
class QaApiClient private constructor(
    internal val runtimeSelection: DesktopRuntimeSelection,
    private val client: HttpClient?,
    private val advertiseVoiceOpusOgg: Boolean,
    private val isolatedQaEnrollmentBinding: DesktopStorageBinding?,
) : QaV3SyncTransport {
    /**
     * Fixed at construction from the channel. It must stay declared above the init block, because
     * property initializers and init blocks run in source order and the init block reads this
     * list.
     */
    private val advertisedProfiles = when (runtimeSelection.channel) {
        DesktopRuntimeChannel.ProductionV3 -> ProductionProtocolV3Policy.advertisedProfiles
        DesktopRuntimeChannel.IsolatedQa ->
            QaProtocolV3.advertisedProfiles(advertiseVoiceOpusOgg)
    }
    /** Creates a client bound to the isolated QA channel. */
    constructor(
        config: IsolatedQaConfig,
        client: HttpClient = SharedQaHttpClient,
        advertiseVoiceOpusOgg: Boolean = false,
        isolatedQaEnrollmentBinding: DesktopStorageBinding? = null,
    ) : this(
        runtimeSelection = DesktopRuntimeSelection.isolatedQa(config),
        client = client,
        advertiseVoiceOpusOgg = advertiseVoiceOpusOgg,
        isolatedQaEnrollmentBinding = isolatedQaEnrollmentBinding,
    )

    /**
     * Rejects combinations that do not fit the channel: voice advertisement requested outside QA,
     * the voice profile advertised without a working codec, and an enrollment binding on
     * production or one that differs from the binding derived from the QA config.
     */
    init {
        if (runtimeSelection.channel != DesktopRuntimeChannel.IsolatedQa) {
            require(!advertiseVoiceOpusOgg) {
                "Production voice capability advertisement is controlled only by its immutable gate"
            }
        }
        // Applies to both channels, because the production policy's profile list is checked here
        // as well as the QA list.
        if ("voice.opus_ogg.v1" in advertisedProfiles) require(VoiceOpusOggV1.codecAvailable()) {
            "voice.opus_ogg.v1 cannot be advertised without a working encoder and decoder"
        }
        isolatedQaEnrollmentBinding?.let { binding ->
            require(runtimeSelection.channel == DesktopRuntimeChannel.IsolatedQa) {
                "A QA enrollment binding cannot enter the immutable production channel"
            }
            require(
                binding == DesktopDataChannel.isolatedQa(runtimeSelection.requireQaConfig()).storageBinding
            ) { "QA enrollment binding does not match the selected loopback authority" }
        }
    }
    val config: IsolatedQaConfig? get() = runtimeSelection.qaConfig
    internal val channel: DesktopRuntimeChannel get() = runtimeSelection.channel

    /** Creates an authenticated bearer realtime connection for the exact selected channel. */
    internal fun connectRealtime(
        session: DesktopSession,
        listener: WebSocket.Listener,
    ): CompletableFuture<WebSocket> = when (runtimeSelection.channel) {
        // Production delegates to ProductionRealtimeTransport and does not use this instance's
        // HttpClient, which is null on that channel.
        DesktopRuntimeChannel.ProductionV3 ->
            ProductionRealtimeTransport.connectAuthenticated(session, listener)
        // The QA handshake uses the same headers as authenticated HTTP calls, so the bearer token
        // and protocol headers match. The 10-second timeout applies only to opening the WebSocket.
        DesktopRuntimeChannel.IsolatedQa -> {
            val config = runtimeSelection.requireQaConfig()
            val builder = requireNotNull(client).newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
            authenticatedHeaders(session).forEach(builder::header)
            builder.buildAsync(config.realtimeUri, listener)
        }
    }
    fun register(
        nickname: String,
        deviceLabel: String = desktopDeviceLabel(),
    ): RegisteredQaAccount {
        // Protocol-2 QA enrollment only. requestQa gets no protocol header, so the request is sent
        // as protocol 2, and the resulting session keeps the legacy v2 protocol state.
        requireQaChannel()
        // The recovery code and identity are generated locally. The server receives only the
        // recovery auth token, the encrypted identity bundle and the public key.
        val recoveryCode = AccountCrypto.generateRecoveryCode()
        val identity = AccountCrypto.createIdentity()
        val payload = JSONObject()
            .put("nickname", nickname.trim())
            .put("recovery_auth_token", AccountCrypto.recoveryAuthToken(nickname, recoveryCode))
            .put(
                "encrypted_identity_bundle",
                AccountCrypto.encryptIdentity(identity, nickname, recoveryCode),
            )
            .put("identity_public_key", identity.publicKeyBase64)
            .put("device_label", deviceLabel)
            .put("device_model", "Windows Desktop")
            .put("platform", "windows")
        val body = requestQa("POST", "/v1/accounts/register", payload)
        // The server must echo the generated public key. A mismatch throws before any session
        // object is built.
        require(
            AccountCrypto.publicKeyMatches(identity, body.getString("identity_public_key"))
        ) { "Registered account public key did not match" }
        // The recovery code goes back to the caller as a char array, alongside the session it will
        // later be needed to restore.
        return RegisteredQaAccount(session(body, identity), recoveryCode.toCharArray())
    }

    fun restore(
        nickname: String,
        recoveryCode: CharSequence,
        deviceLabel: String = desktopDeviceLabel(),
    ): DesktopSession {
        requireQaChannel()
        val payload = JSONObject()
            .put("nickname", nickname.trim())
            .put("recovery_auth_token", AccountCrypto.recoveryAuthToken(nickname, recoveryCode))
            .put("device_label", deviceLabel)
            .put("device_model", "Windows Desktop")
            .put("platform", "windows")
        val body = requestQa("POST", "/v1/accounts/restore", payload)
        // The identity is decrypted with the nickname the server returns, not the argument,
        // together with the caller's recovery code. The public-key check that follows confirms the
        // decrypted key belongs to the returned account.
        val identity = AccountCrypto.decryptIdentity(
            envelope = body.getString("encrypted_identity_bundle"),
            nickname = body.getString("nickname"),
            recoveryCode = recoveryCode,
        )
        require(
            AccountCrypto.publicKeyMatches(identity, body.getString("identity_public_key"))
        ) { "Restored account public key did not match" }
        return session(body, identity)
    }

    fun registerV3(
        nickname: String,
        deviceLabel: String = desktopDeviceLabel(),
    ): RegisteredQaAccount {
        // Runs before the recovery code and identity are generated. On production, a network
        // policy that is not activated therefore fails before any secret material exists.
        requireProductActivationBeforeSecretWork()
        val recoveryCode = AccountCrypto.generateRecoveryCode()
        val identity = AccountCrypto.createIdentity()
        // addEnrollmentFields adds channel-specific fields: the production policy's fields on
        // ProductionV3, and on IsolatedQa the QA protocol-3 fields that carry the advertised
        // profiles.
        val payload = addEnrollmentFields(JSONObject()
            .put("nickname", nickname.trim())
            .put("recovery_auth_token", AccountCrypto.recoveryAuthToken(nickname, recoveryCode))
            .put("encrypted_identity_bundle", AccountCrypto.encryptIdentity(identity, nickname, recoveryCode))
            .put("identity_public_key", identity.publicKeyBase64)
            .put("device_label", deviceLabel)
            .put("device_model", "Windows Desktop")
            .put("platform", "windows"))
        val body = requestEnrollment("/v1/accounts/register", payload)
        require(AccountCrypto.publicKeyMatches(identity, body.getString("identity_public_key"))) {
            "Registered account public key did not match"
        }
        // Protocol state parsed from the enrollment response replaces the legacy v2 default used
        // by protocol-2 enrollment.
        val enrolledSession = session(
            body, identity, QaProtocolV3.parseEnrollmentProtocolState(body),
        )
        // bindEnrollmentSession closes the session it receives on production, and on QA when a
        // binding is configured. Only its return value may be used afterwards.
        return RegisteredQaAccount(bindEnrollmentSession(enrolledSession), recoveryCode.toCharArray())
    }

    fun restoreV3(
        nickname: String,
        recoveryCode: CharSequence,
        deviceLabel: String = desktopDeviceLabel(),
    ): DesktopSession {
        requireProductActivationBeforeSecretWork()
        val payload = addEnrollmentFields(JSONObject()
            .put("nickname", nickname.trim())
            .put("recovery_auth_token", AccountCrypto.recoveryAuthToken(nickname, recoveryCode))
            .put("device_label", deviceLabel)
            .put("device_model", "Windows Desktop")
            .put("platform", "windows"))
        // Same enrollment request path and protocol-state parsing as registerV3, but the identity
        // comes from the server's encrypted bundle instead of being generated.
        val body = requestEnrollment("/v1/accounts/restore", payload)
        val identity = AccountCrypto.decryptIdentity(
            envelope = body.getString("encrypted_identity_bundle"),
            nickname = body.getString("nickname"),
            recoveryCode = recoveryCode,
        )
        require(AccountCrypto.publicKeyMatches(identity, body.getString("identity_public_key"))) {
            "Restored account public key did not match"
        }
        return bindEnrollmentSession(session(body, identity, QaProtocolV3.parseEnrollmentProtocolState(body)))
    }

    fun refreshV3Capabilities(session: DesktopSession): DesktopSession {
        requireV3(session)
        // The GET uses CapabilityRefresh mode, so it needs no operation ID, and on QA the
        // capability revision and digest headers are left out.
        val capabilities = QaProtocolV3.parseCapabilityDocument(
            authenticated(
                session,
                "GET",
                "/v1/devices/current/capabilities",
                authenticationMode = ProductionAuthenticationMode.CapabilityRefresh,
            ),
        )
        // An equal revision is accepted here, unlike renewal. With a stored revision of 7, a
        // refresh returning 7 passes and one returning 6 throws.
        require(capabilities.capabilityRevision >= session.protocolState.capabilityRevision) {
            "Capability refresh moved backwards"
        }
        return session.withProtocolState(capabilities)
    }

    /**
     * Re-publishes this exact installation's server-visible profile set, then verifies that the
     * server document is the complete accepted projection. A successful PUT does not by itself
     * prove that voice was accepted without comparing the returned document against the request.
     */
    fun renewV3Capabilities(session: DesktopSession): DesktopSession {
        requireV3(session)
        val refreshed = QaProtocolV3.parseCapabilityDocument(
            authenticated(
                session,
                "PUT",
                "/v1/devices/current/capabilities",
                QaProtocolV3.capabilityUpdatePayload(advertisedProfiles),
                authenticationMode = ProductionAuthenticationMode.CapabilityRefresh,
            ),
        )
        // Renewal must move strictly forward. With a stored revision of 7, a returned revision of
        // 7 is rejected and 8 is accepted.
        require(refreshed.capabilityRevision > session.protocolState.capabilityRevision) {
            "Capability renewal did not advance its revision"
        }
        // List equality is used, so if the server drops or adds any profile (for example the voice
        // profile), the renewal is rejected.
        require(refreshed.interoperabilityProfiles == advertisedProfiles) {
            "Capability renewal did not accept the exact requested interoperability profiles"
        }
        return session.withProtocolState(refreshed)
    }

    fun voiceProfileEligibility(
        session: DesktopSession,
        recipientOwnerId: String,
    ): QaVoiceProfileEligibility {
        requireV3(session)
        // The recipient must be non-blank and must differ from the session's own owner ID.
        require(recipientOwnerId.isNotBlank() && recipientOwnerId != session.ownerId) {
            "Voice recipient must be another owner"
        }
        // The owner ID is URL-encoded as a query value before being appended.
        val path = "/v1/interoperability/voice?recipient_owner_id=" +
            URLEncoder.encode(recipientOwnerId, Charsets.UTF_8)
        val body = authenticated(session, "GET", path)
        val profile = body.getString("profile")
        val relevant = body.getInt("relevant_device_count")
        val capable = body.getInt("capable_device_count")
        val blocking = body.getInt("blocking_device_count")
        val digest = body.getString("capability_state_digest")
        val evaluatedAt = body.getString("evaluated_at")
        require(profile == "voice.opus_ogg.v1") { "Voice profile response is unsupported" }
        // All counts must be non-negative, and capable may not exceed relevant.
        require(relevant >= 0 && capable in 0..relevant && blocking >= 0) {
            "Voice eligibility counts are invalid"
        }
        val eligible = body.getBoolean("eligible")
        // An eligible answer needs every relevant device capable and none blocking, for example 3
        // relevant, 3 capable and 0 blocking. An ineligible answer must report at least one
        // blocking device, so eligible=false with 0 blocking throws.
        if (eligible) require(relevant > 0 && capable == relevant && blocking == 0) {
            "Eligible voice aggregate is inconsistent"
        } else {
            require(blocking > 0) { "Ineligible voice aggregate has no blocking device" }
        }
        // The digest must be exactly 64 lowercase hex characters. The timestamp must parse as an
        // ISO-8601 instant, and a parse failure is kept as the cause of the thrown exception.
        require(Regex("^[0-9a-f]{64}$").matches(digest)) { "Voice capability digest is invalid" }
        runCatching { Instant.parse(evaluatedAt) }.getOrElse { error ->
            throw IllegalArgumentException("Voice eligibility timestamp is invalid", error)
        }
        return QaVoiceProfileEligibility(
            profile,
            eligible,
            relevant,
            capable,
            blocking,
            digest,
            evaluatedAt,
        )
    }

    override fun snapshotPageV3(
        session: DesktopSession,
        continuation: String?,
        pageLimit: Int,
    ): QaV3SnapshotPage {
        requireV3(session)
        // The page limit runs from 1 to 500 inclusive. A continuation, when given, may be at most
        // 4096 UTF-8 bytes and is URL-encoded. For example, pageLimit 50 with continuation "a b"
        // gives /v1/sync/v3/snapshot/page?page_limit=50&continuation=a+b.
        require(pageLimit in 1..500) { "Protocol-3 page limit is invalid" }
        val path = buildString {
            append("/v1/sync/v3/snapshot/page?page_limit=")
            append(pageLimit)
            continuation?.let {
                require(it.toByteArray(Charsets.UTF_8).size <= 4_096)
                append("&continuation=").append(URLEncoder.encode(it, Charsets.UTF_8))
            }
        }
        // The requested page limit is passed to the parser along with the session and the
        // response.
        return QaProtocolV3.parseSnapshotPage(session, authenticated(session, "GET", path), pageLimit)
    }

    override fun snapshotV3(session: DesktopSession): QaV3Snapshot {
        requireV3(session)
        /* The single-response snapshot is limited to the isolated QA channel. */
        check(runtimeSelection.channel == DesktopRuntimeChannel.IsolatedQa) {
            "Single-response protocol-3 snapshot is compatibility-only and forbidden in product sessions"
        }
        return QaProtocolV3.parseSnapshot(
            session,
            authenticated(session, "GET", "/v1/sync/v3/snapshot"),
        )
    }

    override fun deltaV3(
        session: DesktopSession,
        sinceRevision: Long,
        continuation: String?,
        pageLimit: Int,
    ): QaV3DeltaPage {
        requireV3(session)
        // The cursor must be zero or more, and the page limit 1 to 500. For example, sinceRevision
        // 10, limit 100 and no continuation give
        // /v1/sync/v3/delta?since_revision=10&page_limit=100.
        require(sinceRevision >= 0) { "Protocol-3 cursor is invalid" }
        require(pageLimit in 1..500) { "Protocol-3 page limit is invalid" }
        val path = buildString {
            append("/v1/sync/v3/delta?since_revision=")
            append(sinceRevision)
            append("&page_limit=")
            append(pageLimit)
            continuation?.let {
                require(it.toByteArray(Charsets.UTF_8).size <= 4_096)
                append("&continuation=").append(URLEncoder.encode(it, Charsets.UTF_8))
            }
        }
        return QaProtocolV3.parseDelta(session, authenticated(session, "GET", path))
    }

    /**
     * Protocol-2 compatibility sync is for the QA channel only, and only for sessions whose
     * selected protocol is 2.
     */
    internal fun fullSync(session: DesktopSession): QaSyncSnapshot {
        requireProtocol2Compatibility(session)
        return fullSync(authenticated(session, "GET", "/v1/sync"))
    }

    internal fun deltaSync(session: DesktopSession, sinceRevision: Long): QaSyncSnapshot {
        requireProtocol2Compatibility(session)
        return deltaSync(
            authenticated(session, "GET", "/v1/sync/delta?since_revision=$sinceRevision")
        )
    }

    fun sendChat(session: DesktopSession, item: QaOutboxItem): QaWireChatMessage {
        // For protocol-3 sessions the mutation is built first, so anything it throws stops the
        // send before a request goes out. The JSON body below is assembled separately.
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.chatCreate(
                item.idempotencyKey,
                item.ciphertext,
                item.recipientOwnerId,
                null,
            )
        }
        // The idempotency key is also passed as the operation ID, so the body and the operation
        // identity stay tied to the same outbox item.
        val payload = JSONObject()
            .put("recipient_owner_id", item.recipientOwnerId)
            .put("ciphertext", item.ciphertext)
            .put("idempotency_key", item.idempotencyKey)
        return chatMessage(
            authenticated(
                session,
                "POST",
                "/v1/chat/messages",
                payload,
                operationId = item.idempotencyKey,
            )
        )
    }

    fun editChat(
        session: DesktopSession,
        messageId: String,
        ciphertext: String,
        operationId: String,
        expectedUpdatedAt: String = "none",
    ): QaWireChatMessage {
        // The message ID must be 1 to 256 characters from letters, digits and ._:- before it goes
        // into the path. expectedUpdatedAt defaults to "none" and is validated on every protocol.
        require(messageId.matches(Regex("[A-Za-z0-9._:-]{1,256}")))
        QaProtocolV3Mutation.validateExpectedUpdatedAt(expectedUpdatedAt)
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.chatEdit(operationId, messageId, ciphertext, expectedUpdatedAt)
        }
        val payload = JSONObject().put("ciphertext", ciphertext)
        // expectedUpdatedAt is sent as a header through expectedUpdatedAtHeader on QA, and as a
        // transport argument on production.
        return chatMessage(authenticated(
            session,
            "PUT",
            "/v1/chat/messages/$messageId",
            payload,
            operationId = operationId,
            expectedUpdatedAt = expectedUpdatedAt,
        ))
    }

    fun deleteChat(
        session: DesktopSession,
        messageId: String,
        operationId: String,
        expectedUpdatedAt: String = "none",
    ): QaChatMessageDeletionReceipt {
        // Deletion is refused outright for sessions that are not on protocol 3, whereas send and
        // edit also accept protocol 2.
        require(session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            "Desktop message deletion requires Protocol 3"
        }
        require(messageId.matches(Regex("[A-Za-z0-9._:-]{1,256}")))
        QaProtocolV3Mutation.chatDelete(operationId, messageId, expectedUpdatedAt)
        val body = authenticated(
            session,
            "DELETE",
            "/v1/chat/messages/$messageId",
            operationId = operationId,
            expectedUpdatedAt = expectedUpdatedAt,
        )
        // The response must contain exactly the keys message_id and deleted_at. It must echo the
        // requested ID and carry a parseable ISO-8601 instant. Any extra or missing key throws.
        require(body.keySet() == setOf("message_id", "deleted_at")) {
            "Message delete response shape is invalid"
        }
        val deletedMessageId = body.getString("message_id").also { require(it == messageId) }
        val deletedAt = body.getString("deleted_at").also {
            require(runCatching { Instant.parse(it) }.isSuccess)
        }
        return QaChatMessageDeletionReceipt(deletedMessageId, deletedAt)
    }

    fun updateReceipts(session: DesktopSession, state: QaReceiptState, messageIds: List<String>, operationId: String? = null): List<QaWireChatMessage> {
        // Each call takes 1 to 200 message IDs. Protocol-3 sessions must also supply an operation
        // ID.
        require(messageIds.isNotEmpty() && messageIds.size <= 200)
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.receipts(requireNotNull(operationId), state, messageIds)
        }
        val payload = JSONObject()
            .put("state", state.wireValue)
            .put("message_ids", JSONArray(messageIds))
        // The endpoint answers with a JSON array of updated messages, so the call goes through
        // authenticatedArray and each element is parsed as a chat message.
        return mapObjects(
            authenticatedArray(session, "POST", "/v1/chat/receipts", payload, operationId)
        ) { item -> chatMessage(item) }
    }

    fun createSignal(session: DesktopSession, command: QaSignalCommand): QaSignal {
        // Only Create commands are accepted. Type, recipient and idempotency key must be present
        // on every protocol, not just protocol 3.
        require(command.action == QaSignalAction.Create)
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.signalCreate(
                requireNotNull(command.idempotencyKey),
                requireNotNull(command.recipientOwnerId),
                requireNotNull(command.type),
            )
        }
        val payload = JSONObject()
            .put("type", requireNotNull(command.type))
            .put("recipient_owner_id", requireNotNull(command.recipientOwnerId))
            .put("idempotency_key", requireNotNull(command.idempotencyKey))
        return signal(authenticated(
            session,
            "POST",
            "/v1/signals",
            payload,
            operationId = requireNotNull(command.idempotencyKey),
        ))
    }

    /**
     * Protocol-3 sessions must pass an operation ID. Protocol-2 callers may omit it, and then no
     * operation header is sent.
     */
    fun acknowledgeSignal(session: DesktopSession, signalId: String, operationId: String? = null): QaSignal {
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.signalAcknowledge(requireNotNull(operationId), signalId)
        }
        return signal(
            authenticated(session, "POST", "/v1/signals/$signalId/ack", operationId = operationId)
        )
    }

    /**
     * Same operation-ID rule as acknowledgement, applied to the cancel endpoint.
     */
    fun cancelSignal(session: DesktopSession, signalId: String, operationId: String? = null): QaSignal {
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.signalCancel(requireNotNull(operationId), signalId)
        }
        return signal(
            authenticated(session, "POST", "/v1/signals/$signalId/cancel", operationId = operationId)
        )
    }

    /**
     * Uploads the encrypted payload under the media idempotency key. The returned ID is what
     * sendMediaChat takes as mediaId.
     */
    fun uploadMedia(session: DesktopSession, item: QaMediaOutboxItem): QaUploadedMedia {
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.mediaCreate(
                item.mediaIdempotencyKey,
                item.recipientOwnerId,
                item.mimeType,
                item.durationSeconds,
                item.encryptedPayload,
            )
        }
        val payload = JSONObject()
            .put("recipient_owner_id", item.recipientOwnerId)
            .put("mime_type", item.mimeType)
            .put("duration_seconds", item.durationSeconds)
            .put("encrypted_payload", item.encryptedPayload)
            .put("idempotency_key", item.mediaIdempotencyKey)
        val body = authenticated(
            session,
            "POST",
            "/v1/chat/media",
            payload,
            operationId = item.mediaIdempotencyKey,
        )
        // A JSON null duration maps to null, while the size must be present as an integer.
        return QaUploadedMedia(
            id = body.getString("id"),
            mimeType = body.getString("mime_type"),
            sizeBytes = body.getInt("size_bytes"),
            durationSeconds = if (body.isNull("duration_seconds")) null else body.getInt("duration_seconds"),
        )
    }

    /**
     * Uses the message idempotency key and message ciphertext, which are separate from the
     * upload's media key. The upload and the message are therefore distinct operations.
     */
    fun sendMediaChat(session: DesktopSession, item: QaMediaOutboxItem, mediaId: String): QaWireChatMessage {
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.chatCreate(
                item.messageIdempotencyKey,
                item.messageCiphertext,
                item.recipientOwnerId,
                mediaId,
            )
        }
        val payload = JSONObject()
            .put("recipient_owner_id", item.recipientOwnerId)
            .put("ciphertext", item.messageCiphertext)
            .put("media_id", mediaId)
            .put("idempotency_key", item.messageIdempotencyKey)
        return chatMessage(authenticated(
            session,
            "POST",
            "/v1/chat/messages",
            payload,
            operationId = item.messageIdempotencyKey,
        ))
    }

    fun downloadEncryptedMedia(session: DesktopSession, mediaId: String): ByteArray {
        // Media IDs allow 1 to 100 letters, digits, dots, underscores and hyphens. Unlike chat
        // message IDs, they may not contain a colon.
        require(mediaId.matches(Regex("[A-Za-z0-9._-]{1,100}")))
        val path = "/v1/chat/media/$mediaId"
        // Production delegates to the authenticated byte download with the media bound. QA sends a
        // GET with a 30-second timeout and the same authenticated headers used elsewhere.
        val response = when (runtimeSelection.channel) {
            DesktopRuntimeChannel.ProductionV3 -> requireV3(session).run {
                ProductionHttpTransport.downloadAuthenticatedBytes(
                    session, path, MAX_MEDIA_RESPONSE_BYTES,
                )
            }
            DesktopRuntimeChannel.IsolatedQa -> {
                val config = runtimeSelection.requireQaConfig()
                val builder = HttpRequest.newBuilder(config.resolve(path))
                    .timeout(Duration.ofSeconds(30))
                    .header("Accept", "application/octet-stream")
                authenticatedHeaders(session).forEach(builder::header)
                val httpResponse = requireNotNull(client).send(
                    builder.GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray(),
                )
                ProductionHttpWireResponse(httpResponse.statusCode(), httpResponse.body())
            }
        }
        // The bytes of a failed download are zeroed before throwing. The 18,000,000-byte bound is
        // then checked here for both channels.
        if (response.statusCode !in 200..299) {
            response.body.fill(0)
            throw QaApiException(response.statusCode, "Encrypted media download failed")
        }
        require(response.body.size <= MAX_MEDIA_RESPONSE_BYTES) {
            "Encrypted media exceeds Desktop bound"
        }
        return response.body
    }

    fun accountAppearance(session: DesktopSession): QaAccountAppearance =
        parseQaAccountAppearance(
            authenticated(session, "GET", "/v1/accounts/appearance"), session.ownerId,
        )

    fun updateAccountCardBackground(
        session: DesktopSession,
        mimeType: String,
        imageBytes: ByteArray,
        sha256: String,
    ): QaAccountAppearance {
        // Local checks run before upload. The image must be non-empty and within
        // QA_CARD_BACKGROUND_MAX_BYTES, its bytes must fit the declared MIME type, and the
        // caller's SHA-256 string must equal the one computed here.
        require(imageBytes.isNotEmpty() && imageBytes.size <= QA_CARD_BACKGROUND_MAX_BYTES) {
            "Card background exceeds the Desktop byte bound"
        }
        require(cardBackgroundContentMatchesMime(imageBytes, mimeType)) {
            "Card background MIME signature is invalid"
        }
        // The comparison is exact and byte-wise on the two strings, so the caller must supply the
        // same text form that cardBackgroundSha256 produces. MessageDigest.isEqual's timing does
        // not depend on where the bytes first differ.
        require(MessageDigest.isEqual(
            cardBackgroundSha256(imageBytes).toByteArray(Charsets.UTF_8),
            sha256.toByteArray(Charsets.UTF_8),
        )) { "Card background SHA-256 does not match the payload" }
        val payload = JSONObject()
            .put("mime_type", mimeType)
            .put("image_base64", Base64.getEncoder().encodeToString(imageBytes))
            .put("sha256", sha256)
        // Both this update and the delete below are sent as ephemeral, so protocol-3 sessions need
        // no operation ID for them.
        return parseQaAccountAppearance(
            authenticated(
                session, "PUT", "/v1/accounts/card-background", payload, ephemeral = true,
            ),
            session.ownerId,
        )
    }

    fun deleteAccountCardBackground(session: DesktopSession): QaAccountAppearance =
        parseQaAccountAppearance(
            authenticated(
                session, "DELETE", "/v1/accounts/card-background", ephemeral = true,
            ),
            session.ownerId,
        )

    /**
     * Downloads the descriptor's immutable object. When supplied, [ifNoneMatch] must be the exact
     * quoted ETag for this digest.
     */
    fun downloadCardBackground(
        session: DesktopSession,
        descriptor: QaCardBackgroundDescriptor,
        ifNoneMatch: String? = null,
    ): QaCardBackgroundDownload {
        // The descriptor is rebuilt as JSON and run through the parser used for server
        // descriptors. A caller-built descriptor therefore gets the same validation, and the
        // validated URL is the one requested.
        val validated = parseQaCardBackgroundDescriptor(
            JSONObject()
                .put("revision", descriptor.revision)
                .put("sha256", descriptor.sha256)
                .put("mime_type", descriptor.mimeType)
                .put("url", descriptor.url),
            null,
        )
        val response = when (runtimeSelection.channel) {
            DesktopRuntimeChannel.ProductionV3 -> requireV3(session).run {
                ProductionHttpTransport.downloadAuthenticatedConditionalBytes(
                    session, validated.url, QA_CARD_BACKGROUND_MAX_BYTES, ifNoneMatch,
                )
            }
            DesktopRuntimeChannel.IsolatedQa -> {
                val config = runtimeSelection.requireQaConfig()
                val builder = HttpRequest.newBuilder(config.resolve(validated.url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Accept", "image/webp, image/jpeg, image/png")
                authenticatedHeaders(session).forEach(builder::header)
                // On QA, If-None-Match must be a quoted string of 64 lowercase hex characters
                // before it is sent.
                ifNoneMatch?.let {
                    require(it.matches(Regex("\"[0-9a-f]{64}\""))) { "Conditional ETag is invalid" }
                    builder.header("If-None-Match", it)
                }
                val httpResponse = requireNotNull(client).send(
                    builder.GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray(),
                )
                ProductionHttpWireResponse(
                    statusCode = httpResponse.statusCode(),
                    body = httpResponse.body(),
                    headers = httpResponse.headers().map(),
                )
            }
        }
        val etag = response.headerValue("etag").orEmpty()
        // The expected ETag is the descriptor's SHA-256 wrapped in double quotes. A missing ETag
        // header becomes a value that cannot match it.
        val expectedEtag = "\"" + validated.sha256 + "\""
        // A 304 is accepted only when the caller asked with the expected ETag, the server answered
        // with it, and the body is empty. The result then reports notModified and carries no
        // bytes.
        if (response.statusCode == 304) {
            require(ifNoneMatch == expectedEtag && etag == expectedEtag && response.body.isEmpty()) {
                "Card background 304 response is not bound to the requested immutable object"
            }
            return QaCardBackgroundDownload(notModified = true, bytes = ByteArray(0), etag = etag)
        }
        // Failed responses are zeroed before the exception is thrown.
        if (response.statusCode !in 200..299) {
            response.body.fill(0)
            throw QaApiException(response.statusCode, "Card background download failed")
        }
        // Parameters after ';' are dropped and the value lowercased, so "Image/PNG; q=1" is
        // compared as "image/png" against the descriptor's MIME type.
        val mimeType = response.headerValue("content-type")
            ?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
        require(mimeType == validated.mimeType) { "Card background response MIME type is invalid" }
        require(etag == expectedEtag) { "Card background response ETag is invalid" }
        require(response.body.isNotEmpty() && response.body.size <= QA_CARD_BACKGROUND_MAX_BYTES) {
            "Card background response exceeds the Desktop byte bound"
        }
        // A 2xx body is checked like an upload: size bound, content signature for the MIME type,
        // and an exact SHA-256 match with the descriptor.
        require(cardBackgroundContentMatchesMime(response.body, validated.mimeType)) {
            "Card background response signature is invalid"
        }
        require(MessageDigest.isEqual(
            cardBackgroundSha256(response.body).toByteArray(Charsets.UTF_8),
            validated.sha256.toByteArray(Charsets.UTF_8),
        )) { "Card background response SHA-256 mismatch" }
        return QaCardBackgroundDownload(notModified = false, bytes = response.body, etag = etag)
    }

    /**
     * Sent as ephemeral, so protocol-3 sessions need no operation ID. The response body is parsed
     * but not returned.
     */
    fun updateForeground(session: DesktopSession, active: Boolean, syncAppliedRevision: Long? = null) {
        authenticated(
            session,
            "PUT",
            "/v1/presence/foreground",
            qaForegroundPresencePayload(active, syncAppliedRevision),
            ephemeral = true,
        )
    }

    fun deactivateCurrent(session: DesktopSession) {
        val operation = QaProtocolV3Mutation.stableOperationId("desktop-device-deactivate", session.deviceId)
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) QaProtocolV3Mutation.deviceDeactivate(operation)
        // expectedEmpty makes decodeJsonResponse require an HTTP 204 with no body. Any other
        // successful answer throws.
        authenticated(
            session,
            "DELETE",
            "/v1/devices/current",
            expectedEmpty = true,
            operationId = operation,
        )
    }

    /**
     * Permanently deletes the current account. Returns null when the server's deletion receipt
     * cannot be validated.
     */
    fun deleteCurrentAccount(
        session: DesktopSession,
        nickname: String,
        confirmation: String,
        recoveryCode: CharSequence,
    ): QaAccountDeletionReceipt? {
        // Three local checks run before any network work: the nickname must equal the session's
        // exactly, the confirmation must be ACCOUNT_DELETION_CONFIRMATION, and the normalized
        // recovery code must be at least 20 characters long.
        require(nickname == session.nickname) {
            "Account deletion nickname must exactly match the active session"
        }
        require(confirmation == ACCOUNT_DELETION_CONFIRMATION) {
            "Account deletion confirmation marker is invalid"
        }
        require(AccountCrypto.normalizedRecoveryCode(recoveryCode).length >= 20) {
            "Account deletion recovery code shape is invalid"
        }
        val recoveryAuthToken = AccountCrypto.recoveryAuthToken(nickname, recoveryCode)
        val operation = QaProtocolV3Mutation.stableOperationId("desktop-account-delete", session.ownerId)
        if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            QaProtocolV3Mutation.accountDelete(operation, nickname, recoveryAuthToken)
        }
        // authenticatedRaw reads the body under the small JSON bound. A non-2xx status throws
        // there, outside runCatching. Only failures while parsing or validating the receipt turn
        // into a null result.
        val body = authenticatedRaw(
            session,
            "DELETE",
            "/v1/accounts/current",
            JSONObject()
                .put("nickname", nickname)
                .put("confirmation", confirmation)
                .put("recovery_auth_token", recoveryAuthToken),
            operationId = operation,
        )
        return runCatching {
            val response = JSONObject(body)
            val countsObject = response.getJSONObject("deleted_counts")
            // Every key under deleted_counts becomes an entry in the counts map, and each value
            // must be a non-negative integer.
            val counts = countsObject.keySet().associateWith { key ->
                countsObject.getLong(key).also {
                    require(it >= 0L) { "Account deletion count is negative" }
                }
            }
            // The receipt must name this session's owner, carry a non-blank timestamp and the
            // reason user_request, and report exactly one deleted account and at least one device.
            // A missing devices entry counts as zero and fails.
            QaAccountDeletionReceipt(
                response.getString("account_id"),
                response.getString("deleted_at"),
                response.getString("reason"),
                counts,
            ).also { receipt ->
                require(receipt.accountId == session.ownerId) {
                    "Account deletion receipt owner does not match"
                }
                require(receipt.deletedAt.isNotBlank()) {
                    "Account deletion receipt timestamp is missing"
                }
                require(receipt.reason == "user_request") {
                    "Account deletion receipt reason is invalid"
                }
                require(receipt.deletedCounts["accounts"] == 1L) {
                    "Account deletion receipt did not delete one account"
                }
                require((receipt.deletedCounts["devices"] ?: 0L) >= 1L) {
                    "Account deletion receipt did not delete an active device"
                }
            }
        }.getOrNull()
    }

    /**
     * Works on the QA channel only, through requireQaChannel. The bearer token is copied from the
     * session's token callback into a string. Capability revision, digest and the validated
     * operation ID headers are added only for protocol-3 sessions, so protocol-2 requests carry
     * just the bearer and protocol headers.
     */
    internal fun authenticatedHeaders(session: DesktopSession, operationId: String? = null): Map<String, String> {
        requireQaChannel()
        var token = ""
        session.useDeviceToken { bytes -> token = String(bytes, Charsets.UTF_8) }
        return buildMap {
            put("Authorization", "Bearer $token")
            put("X-Klavsuts-Protocol", session.protocolState.selectedProtocol.toString())
            if (session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
                put("X-Klavsuts-Capability-Revision", session.protocolState.capabilityRevision.toString())
                put("X-Klavsuts-Capability-Digest", session.protocolState.capabilityDigest)
                operationId?.let { put("X-Klavsuts-Operation-Id", QaProtocolV3Mutation.validateOperationId(it)) }
            }
        }
    }

    /* Capability refreshes send every authenticated header except the capability revision and digest. */
    private fun capabilityRefreshHeaders(session: DesktopSession): Map<String, String> =
        authenticatedHeaders(session).filterKeys {
            !it.equals("X-Klavsuts-Capability-Revision", ignoreCase = true) &&
                !it.equals("X-Klavsuts-Capability-Digest", ignoreCase = true)
        }

    /**
     * Uses check, so calling a QA-only operation on production throws IllegalStateException rather
     * than IllegalArgumentException.
     */
    private fun requireQaChannel() = check(
        runtimeSelection.channel == DesktopRuntimeChannel.IsolatedQa
    ) { "Protocol-2/QA operation is unavailable on the immutable production-v3 channel" }

    private fun requireProductActivationBeforeSecretWork() {
        if (runtimeSelection.channel == DesktopRuntimeChannel.ProductionV3) {
            ProductionProtocolV3Policy.requireNetworkActivation()
        }
    }

    /**
     * The protocol check applies on every channel, and production also requires the policy's
     * stored-session check. It returns Unit, so callers chain it with run to execute their block
     * only after it passes.
     */
    private fun requireV3(session: DesktopSession) {
        require(session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL) {
            "This operation requires a protocol-3 Desktop session"
        }
        if (runtimeSelection.channel == DesktopRuntimeChannel.ProductionV3) {
            ProductionProtocolV3Policy.requireStoredSession(session)
        }
    }

    private fun requireProtocol2Compatibility(session: DesktopSession) {
        requireQaChannel()
        require(session.protocolState.selectedProtocol == 2) {
            "Protocol-2 compatibility sync cannot consume a protocol-3 session"
        }
    }

    private fun addEnrollmentFields(payload: JSONObject): JSONObject =
        when (runtimeSelection.channel) {
            DesktopRuntimeChannel.ProductionV3 -> ProductionProtocolV3Policy.addEnrollmentFields(payload)
            DesktopRuntimeChannel.IsolatedQa -> QaProtocolV3.addEnrollmentFields(payload, advertisedProfiles)
        }

    /**
     * On QA the source session is closed only when a binding is configured, after
     * withStorageBinding has produced the replacement session.
     */
    private fun bindEnrollmentSession(session: DesktopSession): DesktopSession = when (runtimeSelection.channel) {
        DesktopRuntimeChannel.ProductionV3 -> try {
            ProductionProtocolV3Policy.bindFreshEnrollment(session)
        } finally {
            /* The pre-binding source session is always closed. */
            session.close()
        }
        DesktopRuntimeChannel.IsolatedQa -> {
            /* Without a QA enrollment binding the session is returned unchanged. */
            val binding = isolatedQaEnrollmentBinding ?: return session
            try {
                session.withStorageBinding(binding)
            } finally {
                session.close()
            }
        }
    }

    /**
     * Enrollment requests carry no bearer token. Production serializes the payload to bytes and
     * zeroes them after sending. QA forces protocol header 3, because requestQa would otherwise
     * default to 2.
     */
    private fun requestEnrollment(path: String, payload: JSONObject): JSONObject = when (runtimeSelection.channel) {
        DesktopRuntimeChannel.ProductionV3 -> {
            val bodyBytes = payload.toString().toByteArray(Charsets.UTF_8)
            try {
                decodeJsonResponse(
                    ProductionHttpTransport.sendEnrollmentJson(path, bodyBytes),
                    expectedEmpty = false,
                )
            } finally {
                bodyBytes.fill(0)
            }
        }
        DesktopRuntimeChannel.IsolatedQa -> requestQa(
            "POST", path, payload, mapOf("X-Klavsuts-Protocol" to "3"),
        )
    }
    private fun authenticated(
        session: DesktopSession,
        method: String,
        path: String,
        payload: JSONObject? = null,
        expectedEmpty: Boolean = false,
        operationId: String? = null,
        expectedUpdatedAt: String? = null,
        ephemeral: Boolean = false,
        authenticationMode: ProductionAuthenticationMode =
            ProductionAuthenticationMode.Normal,
    ): JSONObject {
        // Protocol-3 mutations must carry an operation ID unless they are GETs, ephemeral, or use
        // a non-Normal authentication mode. For example, a v3 presence PUT with ephemeral=true
        // passes, while a v3 POST with neither ephemeral nor operationId throws before any request
        // is made.
        require(
            session.protocolState.selectedProtocol != QaProtocolV3.PROTOCOL ||
                method == "GET" ||
                ephemeral ||
                authenticationMode != ProductionAuthenticationMode.Normal ||
                operationId != null,
        ) { "Protocol-3 durable mutation is missing its operation ID" }
        return when (runtimeSelection.channel) {
            DesktopRuntimeChannel.ProductionV3 -> requireV3(session).run {
                // The serialized body bytes are zeroed in finally, whether the send succeeds or
                // throws.
                val bodyBytes = payload?.toString()?.toByteArray(Charsets.UTF_8)
                try {
                    decodeJsonResponse(
                        ProductionHttpTransport.sendAuthenticatedJson(
                        session = session,
                        method = method,
                        path = path,
                        payloadUtf8 = bodyBytes,
                        mode = authenticationMode,
                        operationId = operationId,
                        expectedUpdatedAt = expectedUpdatedAt,
                    ),
                        expectedEmpty = expectedEmpty,
                    )
                } finally {
                    bodyBytes?.fill(0)
                }
            }
            DesktopRuntimeChannel.IsolatedQa -> requestQa(
                method = method,
                path = path,
                payload = payload,
                headers = when (authenticationMode) {
                    // On QA, capability-refresh requests use the reduced header set and drop
                    // operationId and expectedUpdatedAt. Every other mode adds both.
                    ProductionAuthenticationMode.CapabilityRefresh ->
                        capabilityRefreshHeaders(session)
                    else -> authenticatedHeaders(session, operationId) +
                        expectedUpdatedAtHeader(expectedUpdatedAt)
                },
                expectedEmpty = expectedEmpty,
            )
        }
    }

    /**
     * A null value adds no header, and a present one is validated before use.
     */
    private fun expectedUpdatedAtHeader(value: String?): Map<String, String> =
        value?.let {
            mapOf(
                "X-Klavsuts-Expected-Updated-At" to
                    QaProtocolV3Mutation.validateExpectedUpdatedAt(it),
            )
        }.orEmpty()

    private fun authenticatedArray(
        session: DesktopSession,
        method: String,
        path: String,
        payload: JSONObject,
        operationId: String?,
    ): JSONArray {
        // Same operation-ID rule as authenticated, but without the GET, ephemeral or
        // authentication-mode exemptions.
        require(
            session.protocolState.selectedProtocol != QaProtocolV3.PROTOCOL || operationId != null,
        ) { "Protocol-3 durable mutation is missing its operation ID" }
        val body = authenticatedRaw(session, method, path, payload, operationId)
        return JSONArray(body)
    }

    /**
     * Returns response text instead of parsed JSON, read under the 2 MiB small-response bound on
     * both channels. Callers parse the text themselves.
     */
    private fun authenticatedRaw(
        session: DesktopSession,
        method: String,
        path: String,
        payload: JSONObject,
        operationId: String?,
    ): String = when (runtimeSelection.channel) {
        DesktopRuntimeChannel.ProductionV3 -> requireV3(session).run {
            val bodyBytes = payload.toString().toByteArray(Charsets.UTF_8)
            val response = try {
                ProductionHttpTransport.sendAuthenticatedJson(
                    session = session,
                    method = method,
                    path = path,
                    payloadUtf8 = bodyBytes,
                    operationId = operationId,
                    maxResponseBytes = MAX_SMALL_JSON_RESPONSE_BYTES,
                )
            } finally {
                bodyBytes.fill(0)
            }
            rawResponseBody(response, MAX_SMALL_JSON_RESPONSE_BYTES)
        }
        DesktopRuntimeChannel.IsolatedQa -> requestRawQa(
            method, path, payload, authenticatedHeaders(session, operationId),
        )
    }

    private fun requestQa(
        method: String,
        path: String,
        payload: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
        expectedEmpty: Boolean = false,
    ): JSONObject {
        // Needs a QA config, so it cannot run on production. The protocol value is taken from the
        // caller's headers by case-insensitive name, defaulting to "2". That entry is then
        // filtered out of the headers so it is not sent twice.
        val config = runtimeSelection.requireQaConfig()
        val protocol = headers.entries.firstOrNull {
            it.key.equals("X-Klavsuts-Protocol", ignoreCase = true)
        }?.value ?: "2"
        val builder = HttpRequest.newBuilder(config.resolve(path))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .header("X-Klavsuts-Protocol", protocol)
        headers.filterKeys { !it.equals("X-Klavsuts-Protocol", ignoreCase = true) }
            .forEach(builder::header)
        // Requests without a body get no Content-Type. JSON bodies are sent as UTF-8 strings.
        val publisher = if (payload == null) {
            HttpRequest.BodyPublishers.noBody()
        } else {
            builder.header("Content-Type", "application/json; charset=utf-8")
            HttpRequest.BodyPublishers.ofString(payload.toString(), Charsets.UTF_8)
        }
        val request = builder.method(method, publisher).build()
        // A non-null payload must yield a body publisher of positive length. A serialized
        // JSONObject is at least {} and so always has one.
        require(payload == null || request.bodyPublisher().isPresent) {
            "QA request body publisher is missing"
        }
        require(payload == null || request.bodyPublisher().get().contentLength() > 0L) {
            "QA request body is empty"
        }
        // The body stream is read to at most MAX_JSON_RESPONSE_BYTES + 1 bytes, so an oversized
        // response is seen as one byte over the bound and rejected by rawResponseBody. With 64
        // MiB, reading 67,108,865 bytes means the body was too large.
        val response = requireNotNull(client).send(request, HttpResponse.BodyHandlers.ofInputStream())
        return decodeJsonResponse(response.run {
            ProductionHttpWireResponse(statusCode(), body().use {
                it.readNBytes(MAX_JSON_RESPONSE_BYTES + 1)
            })
        }, expectedEmpty)
    }

    /**
     * Same protocol-header handling as requestQa, but it always sends a JSON body, reads at most
     * the 2 MiB bound plus one byte, and returns raw text.
     */
    private fun requestRawQa(
        method: String,
        path: String,
        payload: JSONObject,
        headers: Map<String, String>,
    ): String {
        val config = runtimeSelection.requireQaConfig()
        val protocol = headers.entries.firstOrNull {
            it.key.equals("X-Klavsuts-Protocol", ignoreCase = true)
        }?.value ?: "2"
        val builder = HttpRequest.newBuilder(config.resolve(path))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json; charset=utf-8")
            .header("X-Klavsuts-Protocol", protocol)
        headers.filterKeys { !it.equals("X-Klavsuts-Protocol", ignoreCase = true) }
            .forEach(builder::header)
        val response = requireNotNull(client).send(
            builder.method(method, HttpRequest.BodyPublishers.ofString(payload.toString(), Charsets.UTF_8))
                .build(),
            HttpResponse.BodyHandlers.ofInputStream(),
        )
        return rawResponseBody(
            response.run {
                ProductionHttpWireResponse(
                    statusCode(),
                    body().use { it.readNBytes(MAX_SMALL_JSON_RESPONSE_BYTES + 1) },
                )
            },
            MAX_SMALL_JSON_RESPONSE_BYTES,
        )
    }

    private fun decodeJsonResponse(
        response: ProductionHttpWireResponse,
        expectedEmpty: Boolean,
    ): JSONObject {
        val source = when (runtimeSelection.channel) {
            DesktopRuntimeChannel.ProductionV3 -> "Production"
            DesktopRuntimeChannel.IsolatedQa -> "QA"
        }
        val body = rawResponseBody(response, MAX_JSON_RESPONSE_BYTES)
        // Calls expecting an empty response require status 204 with no body and get a fresh empty
        // object. Non-2xx statuses have already thrown inside rawResponseBody.
        if (expectedEmpty) {
            require(response.statusCode == 204 && body.isEmpty()) {
                "Expected an empty HTTP 204 response"
            }
            return JSONObject()
        }
        return try {
            JSONObject(body)
        } catch (error: Exception) {
            /* An undecodable body is reported as a protocol-update condition. */
            throw QaProtocolUpdateRequiredException(
                "$source JSON response is undecodable; last-good synchronized state is preserved",
                error,
            )
        }
    }

    private fun rawResponseBody(
        response: ProductionHttpWireResponse,
        maxBytes: Int,
    ): String {
        val source = when (runtimeSelection.channel) {
            DesktopRuntimeChannel.ProductionV3 -> "Production"
            DesktopRuntimeChannel.IsolatedQa -> "QA"
        }
        // The caller's byte array is zeroed on both paths: before the oversize exception, and
        // after decoding into a string.
        val bodyBytes = response.body
        if (bodyBytes.size > maxBytes) {
            bodyBytes.fill(0)
            /* Oversized bodies are wiped and reported as a protocol-update condition. */
            throw QaProtocolUpdateRequiredException(
                "$source JSON response exceeds its byte bound; last-good state is preserved",
            )
        }
        val body = try {
            String(bodyBytes, Charsets.UTF_8)
        } finally {
            bodyBytes.fill(0)
        }
        // The status is checked only after decoding, so that apiException can read the error body.
        if (response.statusCode !in 200..299) {
            throw apiException(response.statusCode, body)
        }
        return body
    }

    /**
     * detail may be an object holding code, message and incident_id, or a plain string. HTTP 404
     * with {"detail":"Not found"} yields message Not found and no code, while an unparseable body
     * yields "QA server returned HTTP 404". Incident IDs are kept only when they are 32 lowercase
     * hex characters.
     */
    private fun apiException(statusCode: Int, body: String): QaApiException {
        val root = runCatching { JSONObject(body) }.getOrNull()
        val detail = root?.opt("detail")
        val detailObject = detail as? JSONObject
        val code = detailObject?.optString("code")?.takeIf(String::isNotBlank)
        val incidentId = detailObject?.optString("incident_id")
            ?.takeIf { Regex("[a-f0-9]{32}").matches(it) }
        val message = when (detail) {
            is JSONObject -> detail.optString("message").takeIf(String::isNotBlank) ?: detail.toString()
            is String -> detail.takeIf(String::isNotBlank)
            else -> null
        } ?: "QA server returned HTTP $statusCode"
        return QaApiException(statusCode, code, message, incidentId)
    }

    /**
     * The enrolled device must pass the Windows capability check. The device token is stored as
     * UTF-8 bytes, and both keys are decoded from URL-safe Base64. Protocol state defaults to
     * legacy v2 for protocol-2 enrollment.
     */
    private fun session(
        body: JSONObject,
        identity: AccountIdentity,
        protocolState: DesktopProtocolState = DesktopProtocolState.legacyV2(),
    ): DesktopSession {
        val device = qaDevice(body.getJSONObject("device"))
        requireWindowsCapabilities(device)
        return DesktopSession(
            ownerId = body.getString("account_id"),
            nickname = body.getString("nickname"),
            deviceId = device.id,
            deviceToken = body.getString("device_token").toByteArray(Charsets.UTF_8),
            privateKey = Base64.getUrlDecoder().decode(identity.privateKeyBase64),
            publicKey = Base64.getUrlDecoder().decode(identity.publicKeyBase64),
            protocolState = protocolState,
        )
    }

    /**
     * A full sync requires the revision, the current device and every list except locations. The
     * current device must pass the Windows check, and missing locations become an empty list.
     */
    private fun fullSync(body: JSONObject): QaSyncSnapshot {
        val revision = body.getLong("revision")
        val currentDevice = qaDevice(body.getJSONObject("current_device"))
        requireWindowsCapabilities(currentDevice)
        return QaSyncSnapshot(
            revision = revision,
            currentDevice = currentDevice,
            contacts = mapObjects(body.getJSONArray("contacts"), ::parseQaContact),
            chatMessages = mapObjects(body.getJSONArray("chat_messages")) { item -> chatMessage(item) },
            incomingSignals = mapObjects(body.getJSONArray("incoming_pending")) { item ->
                signal(item)
            },
            outgoingSignals = mapObjects(body.getJSONArray("outgoing_recent")) { item ->
                signal(item)
            },
            signalHistory = mapObjects(body.getJSONArray("signal_history")) { item -> signal(item) },
            locations = body.optJSONArray("locations")
                ?.let { array -> mapObjects(array, ::parseQaLocation) }
                .orEmpty(),
        )
    }

    /**
     * A delta has no current device. Revision, contacts, chat_messages and reset_required are
     * required, while each signal list, locations and unavailable owner IDs default to empty when
     * absent.
     */
    private fun deltaSync(body: JSONObject): QaSyncSnapshot {
        return QaSyncSnapshot(
            revision = body.getLong("revision"),
            currentDevice = null,
            contacts = mapObjects(body.getJSONArray("contacts"), ::parseQaContact),
            chatMessages = mapObjects(body.getJSONArray("chat_messages")) { item -> chatMessage(item) },
            incomingSignals = body.optJSONArray("incoming_pending")
                ?.let { array -> mapObjects(array) { item -> signal(item) } }.orEmpty(),
            outgoingSignals = body.optJSONArray("outgoing_recent")
                ?.let { array -> mapObjects(array) { item -> signal(item) } }.orEmpty(),
            signalHistory = body.optJSONArray("signal_history")
                ?.let { array -> mapObjects(array) { item -> signal(item) } }.orEmpty(),
            changedSignals = body.optJSONArray("signals")
                ?.let { array -> mapObjects(array) { item -> signal(item) } }.orEmpty(),
            locations = body.optJSONArray("locations")
                ?.let { array -> mapObjects(array, ::parseQaLocation) }
                .orEmpty(),
            unavailableLocationOwnerIds = body.optJSONArray("location_unavailable_owner_ids")
                ?.let(::mapStrings)?.toSet().orEmpty(),
            resetRequired = body.getBoolean("reset_required"),
        )
    }

    private fun qaDevice(body: JSONObject): QaDevice = QaDevice(
        id = body.getString("id"),
        ownerId = body.getString("owner_id"),
        platform = body.getString("platform"),
        reportsLocation = body.getBoolean("reports_location"),
        reportsBattery = body.getBoolean("reports_battery"),
        supportsFcm = body.getBoolean("supports_fcm"),
    )

    /** A Windows device must report no location, battery or FCM capability. */
    private fun requireWindowsCapabilities(device: QaDevice) {
        require(device.platform == "windows") { "QA enrollment did not persist the Windows platform" }
        require(!device.reportsLocation && !device.reportsBattery && !device.supportsFcm) {
            "QA server returned an unsafe Windows capability matrix"
        }
    }

    /**
     * Nullable text fields go through optNullableString, so JSON null and blank strings both
     * become null. Media size and duration become null only on JSON null.
     */
    private fun chatMessage(body: JSONObject): QaWireChatMessage = QaWireChatMessage(
        id = body.getString("id"),
        senderDeviceId = body.getString("sender_device_id"),
        senderOwnerId = body.getString("sender_owner_id"),
        recipientOwnerId = optNullableString(body, "recipient_owner_id"),
        ciphertext = body.getString("ciphertext"),
        createdAt = body.getString("created_at"),
        deliveredAt = optNullableString(body, "delivered_at"),
        readAt = optNullableString(body, "read_at"),
        listenedAt = optNullableString(body, "listened_at"),
        mediaId = optNullableString(body, "media_id"),
        mediaMimeType = optNullableString(body, "media_mime_type"),
        mediaSizeBytes = if (body.isNull("media_size_bytes")) null else body.optInt("media_size_bytes"),
        mediaDurationSeconds = if (body.isNull("media_duration_seconds")) null else body.optInt("media_duration_seconds"),
        updatedAt = optNullableString(body, "updated_at"),
    )

    private fun signal(body: JSONObject): QaSignal = QaSignal(
        id = body.getString("id"),
        type = body.getString("type"),
        senderOwnerId = body.getString("sender_owner_id"),
        recipientOwnerId = optNullableString(body, "recipient_owner_id"),
        acknowledgedAt = optNullableString(body, "acknowledged_at"),
        canceledAt = optNullableString(body, "canceled_at"),
        createdAt = optNullableString(body, "created_at"),
    )

    /**
     * Every element must be a JSON object, since getJSONObject throws for anything else.
     */
    private fun <T> mapObjects(array: JSONArray, transform: (JSONObject) -> T): List<T> {
        return List(array.length()) { index -> transform(array.getJSONObject(index)) }
    }

    /**
     * Accepts at most 10,000 entries, each non-blank and at most 200 characters. Any bad entry
     * throws IllegalArgumentException.
     */
    private fun mapStrings(array: JSONArray): List<String> {
        require(array.length() <= 10_000) { "String array exceeds the Desktop bound" }
        return List(array.length()) {
            array.getString(it).takeIf(String::isNotBlank)?.takeIf { value -> value.length <= 200 }
                ?: throw IllegalArgumentException("Failed requirement.")
        }
    }

    private fun optNullableString(body: JSONObject, name: String): String? =
        if (body.isNull(name)) null else body.optString(name).takeIf(String::isNotBlank)

    companion object {
        /** Confirmation marker required for account deletion. */
        const val ACCOUNT_DELETION_CONFIRMATION: String = "DELETE_ACCOUNT"
        // Response bounds: 64 MiB for general JSON, 2 MiB for raw small JSON, and 18,000,000 bytes
        // for encrypted media.
        private const val MAX_JSON_RESPONSE_BYTES = 64 * 1024 * 1024
        private const val MAX_SMALL_JSON_RESPONSE_BYTES = 2 * 1024 * 1024
        private const val MAX_MEDIA_RESPONSE_BYTES = 18_000_000

        // Production client with no HttpClient, no voice flag and no QA binding. Its advertised
        // profiles come only from the production policy list.
        fun production(): QaApiClient = QaApiClient(DesktopRuntimeSelection.product(), null, false, null)

        // Appends the COMPUTERNAME environment value, cut to 70 characters, to the label. An unset
        // or blank value gives the label alone.
        private fun desktopDeviceLabel(): String {
            val machine = System.getenv("COMPUTERNAME")?.takeIf(String::isNotBlank)?.take(70)
            return machine?.let { "Blooming K Desktop · $it" } ?: "Blooming K Desktop"
        }
    }
}
