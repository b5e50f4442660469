// Stand-in for the isolated-QA chat server (not the real server): the in-memory state behind
// QaStubServer. It keeps accounts, devices, messages, signals, media, card backgrounds, presence
// and locations, and one revision counter with an event log per owner, from which the protocol-2
// sync, the protocol-3 snapshot pages and the protocol-3 delta pages are built. Ciphertexts,
// identity bundles and public keys are stored and relayed untouched: the server never decrypts.
package com.talvira.desktop.stubs.qa

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** An error the client reads from `{"detail":{"code","message","incident_id"}}`. */
class QaStubError(val status: Int, val code: String, message: String) : RuntimeException(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw QaStubError(status, code, message)

/** One HTTP answer: a JSON text, raw bytes, or nothing (204/304). */
class QaStubReply(
    val status: Int,
    val json: String? = null,
    val bytes: ByteArray? = null,
    val contentType: String? = if (json != null) "application/json" else null,
    val headers: Map<String, String> = emptyMap(),
)

internal fun jsonReply(value: Any, status: Int = 200) = QaStubReply(status, value.toString())

internal val REQUIRED_PROFILES = listOf(
    "e2ee.p256_aesgcm_v1", "media.encrypted_json_v1", "outbox.idempotency.v1",
    "realtime.wakeup.v1", "sync.revision_delta_reset.v1",
)
internal const val VOICE_PROFILE = "voice.opus_ogg.v1"
private const val SERVER_MIN_PROTOCOL = 2
private const val SERVER_MAX_PROTOCOL = 3
private val AVATAR_COLORS = listOf(
    "teal", "blue", "indigo", "violet", "purple", "fuchsia", "pink", "rose",
    "red", "orange", "amber", "olive", "green", "cyan", "slate", "cocoa",
)
private val CARD_MIME_TYPES = setOf("image/webp", "image/jpeg", "image/png")
private val MIME_PATTERN = Regex("^[a-z0-9][a-z0-9!#&^_.+-]{0,110}/[a-z0-9][a-z0-9!#&^_.+-]{0,110}$")
private val SNAPSHOT_CATEGORIES = listOf(
    "incoming_pending", "outgoing_recent", "signal_history", "contacts", "locations", "chat_messages",
)
private val MICROS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)

class QaStubCapability(val revision: Long, val profiles: List<String>, val expiresAt: String) {
    /** The client's canonical digest text (QaProtocolV3.capabilityDigest). */
    val digest: String = sha256Hex(
        "{\"capability_expires_at\":${JSONObject.quote(expiresAt)}," +
            "\"interoperability_profiles\":[${profiles.joinToString(",") { JSONObject.quote(it) }}]," +
            "\"platform\":\"windows\"," +
            "\"policy\":{\"reports_battery\":false,\"reports_location\":false,\"supports_fcm\":false}," +
            "\"schema\":1,\"selected_protocol\":3}",
    )
}

class QaStubDevice(
    val id: String,
    val ownerId: String,
    val token: String,
    val label: String,
    val platform: String,
    val protocol: Int,
    var capability: QaStubCapability?,
) {
    var active = true
    var sockets = 0
    var foreground = false
    var lastSeenAt: String? = null
    val online get() = sockets > 0
}

class QaStubAccount(
    val id: String,
    val nickname: String,
    val recoveryHash: String,
    val bundle: String,
    val publicKey: String,
    val avatarColor: String,
) {
    var deletedAt: String? = null
    var revision = 0L
    val events = ArrayList<Triple<Long, String, String>>()
    val operations = HashMap<String, StoredOperation>()
    val generations = LinkedHashMap<String, SnapshotGeneration>()
    var card: CardBackground? = null
    var cardRevision = 0L
    var location: JSONObject? = null
    val live get() = deletedAt == null
}

class CardBackground(val revision: Long, val mimeType: String, val bytes: ByteArray, val sha256: String)

class StoredOperation(val method: String, val path: String, val body: String, val reply: QaStubReply)

class SnapshotGeneration(
    val id: String,
    val deviceId: String,
    val revision: Long,
    val serverTime: String,
    val unread: Int,
    val currentDevice: String,
    val pageLimit: Int,
    val records: List<Pair<String, String>>,
)

class QaStubMessage(
    val id: String,
    val senderOwnerId: String,
    val senderDeviceId: String,
    val recipientOwnerId: String,
    var ciphertext: String,
    val createdAt: String,
    val media: QaStubMedia?,
) {
    var updatedAt: String? = null
    var deliveredAt: String? = null
    var readAt: String? = null
    var listenedAt: String? = null
}

class QaStubMedia(
    val id: String,
    val ownerId: String,
    val recipientOwnerId: String,
    val mimeType: String,
    val durationSeconds: Int?,
    val bytes: ByteArray,
) {
    var messageId: String? = null
}

class QaStubSignal(
    val id: String,
    val type: String,
    val senderOwnerId: String,
    val senderDeviceId: String,
    val recipientOwnerId: String,
    val createdAt: String,
) {
    var acknowledgedAt: String? = null
    var canceledAt: String? = null
    val pending get() = acknowledgedAt == null && canceledAt == null
}

/** The authenticated caller of one request. */
class QaStubCaller(val device: QaStubDevice, val account: QaStubAccount, val protocol: Int)

internal fun sha256Hex(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))
internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Same rule as the client's nickname normalization, so lookups ignore case and spacing. */
internal fun nicknameKey(nickname: String): String =
    Normalizer.normalize(nickname, Normalizer.Form.NFKC).trim().replace(Regex("\\s+"), " ").lowercase()

internal fun JSONObject.str(name: String): String =
    (opt(name) as? String)?.takeIf(String::isNotBlank) ?: fail(400, "invalid_request", "$name is required")

internal fun JSONObject.optStr(name: String): String? = (opt(name) as? String)?.takeIf(String::isNotBlank)

class QaStubStore {
    private val random = SecureRandom()
    private var lastMicros = 0L
    val accounts = LinkedHashMap<String, QaStubAccount>()
    val devices = LinkedHashMap<String, QaStubDevice>()
    private val devicesByToken = HashMap<String, QaStubDevice>()
    private val messages = LinkedHashMap<String, QaStubMessage>()
    private val signals = LinkedHashMap<String, QaStubSignal>()
    private val media = HashMap<String, QaStubMedia>()
    /** Owners whose revision grew since the last realtime push. */
    val pendingPushes = LinkedHashSet<String>()
    /** Devices whose sockets must be closed (deactivated or deleted). */
    val pendingCloses = LinkedHashSet<String>()

    /** Strictly increasing UTC instants with six fraction digits, so string order is time order. */
    fun now(): String {
        val instant = Instant.now()
        val micros = maxOf(instant.epochSecond * 1_000_000 + instant.nano / 1_000, lastMicros + 1)
        lastMicros = micros
        return MICROS.format(Instant.ofEpochSecond(micros / 1_000_000, (micros % 1_000_000) * 1_000))
    }

    private fun token(): String =
        "qa_" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    fun incidentId(): String = UUID.randomUUID().toString().replace("-", "")

    // ---- events -----------------------------------------------------------------------------

    private fun emit(owner: QaStubAccount, section: String, entityId: String) {
        if (!owner.live) return
        owner.revision += 1
        owner.events += Triple(owner.revision, section, entityId)
        pendingPushes += owner.id
    }

    private fun contactsOf(account: QaStubAccount) = accounts.values.filter { it.live && it.id != account.id }

    private fun emitToContacts(account: QaStubAccount, section: String) =
        contactsOf(account).forEach { emit(it, section, account.id) }

    private fun emitToParticipants(message: QaStubMessage) =
        listOf(message.senderOwnerId, message.recipientOwnerId).distinct()
            .forEach { accounts[it]?.let { owner -> emit(owner, "chat", message.id) } }

    private fun emitSignal(signal: QaStubSignal) =
        listOf(signal.senderOwnerId, signal.recipientOwnerId).distinct()
            .forEach { accounts[it]?.let { owner -> emit(owner, "signals", signal.id) } }

    // ---- authentication -----------------------------------------------------------------------

    fun deviceForToken(authorization: String?): QaStubDevice? =
        authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.let(devicesByToken::get)

    fun liveCaller(device: QaStubDevice, protocol: Int): QaStubCaller {
        val account = accounts.getValue(device.ownerId)
        if (!device.active || !account.live) fail(401, "device_inactive", "Device token is no longer active")
        if (protocol != device.protocol) fail(400, "protocol_mismatch", "Device was enrolled with protocol ${device.protocol}")
        return QaStubCaller(device, account, protocol)
    }

    fun requireContact(caller: QaStubCaller, ownerId: String?): QaStubAccount {
        val account = ownerId?.let(accounts::get)
        if (account == null || !account.live || account.id == caller.account.id) {
            fail(404, "recipient_not_found", "Recipient is not a contact")
        }
        return account
    }

    // ---- enrollment ---------------------------------------------------------------------------

    private fun enrollmentCapability(body: JSONObject, previous: QaStubCapability?): QaStubCapability {
        val min = body.optInt("protocol_min", -1)
        val max = body.optInt("protocol_max", -1)
        if (3 !in min..max) fail(400, "protocol_unsupported", "Protocol 3 was not offered")
        if (body.optInt("capability_document_schema", -1) != 1) {
            fail(400, "capability_schema_unsupported", "Capability document schema must be 1")
        }
        val array = body.optJSONArray("interoperability_profiles")
            ?: fail(400, "invalid_request", "interoperability_profiles is required")
        val profiles = List(array.length()) { array.opt(it) as? String ?: fail(400, "invalid_request", "Profile is not a string") }
        if (profiles != profiles.distinct().sorted() || !profiles.containsAll(REQUIRED_PROFILES) ||
            profiles.any { it !in REQUIRED_PROFILES && it != VOICE_PROFILE }
        ) fail(400, "profiles_unsupported", "Interoperability profiles are invalid")
        val expiresAt = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
        return QaStubCapability((previous?.revision ?: 0L) + 1, profiles, expiresAt)
    }

    private fun newDevice(account: QaStubAccount, body: JSONObject, protocol: Int): QaStubDevice {
        val platform = body.str("platform")
        if (platform != "windows" && platform != "android") fail(400, "platform_unsupported", "Platform is unsupported")
        if (protocol == 3 && platform != "windows") fail(400, "platform_unsupported", "Protocol 3 is Windows-only here")
        val label = (body.optStr("device_label") ?: body.str("device_model")).take(160)
        val capability = if (protocol == 3) enrollmentCapability(body, null) else null
        return QaStubDevice(UUID.randomUUID().toString(), account.id, token(), label, platform, protocol, capability).also {
            it.lastSeenAt = now()
            devices[it.id] = it
            devicesByToken[it.token] = it
        }
    }

    fun register(body: JSONObject, protocol: Int): QaStubReply {
        val nickname = body.str("nickname").trim()
        if (nickname.length > 64) fail(400, "nickname_invalid", "Nickname is too long")
        val token = body.str("recovery_auth_token")
        val bundle = body.str("encrypted_identity_bundle")
        if (!bundle.startsWith("v1.")) fail(400, "identity_bundle_invalid", "Identity bundle is not a v1 envelope")
        val publicKey = body.str("identity_public_key")
        if (accounts.values.any { it.live && nicknameKey(it.nickname) == nicknameKey(nickname) }) {
            fail(409, "nickname_taken", "Nickname is already registered")
        }
        if (protocol == 3) enrollmentCapability(body, null)
        val id = UUID.randomUUID().toString()
        val account = QaStubAccount(
            id, nickname, sha256Hex(token), bundle, publicKey,
            AVATAR_COLORS[Math.floorMod(id.hashCode(), AVATAR_COLORS.size)],
        )
        accounts[id] = account
        val device = newDevice(account, body, protocol)
        emitToContacts(account, "contacts")
        return jsonReply(enrollmentResponse(account, device, withBundle = false))
    }

    fun restore(body: JSONObject, protocol: Int): QaStubReply {
        val key = nicknameKey(body.str("nickname"))
        val hash = sha256Hex(body.str("recovery_auth_token"))
        val account = accounts.values.firstOrNull { it.live && nicknameKey(it.nickname) == key }
        if (account == null || !MessageDigest.isEqual(account.recoveryHash.toByteArray(), hash.toByteArray())) {
            fail(401, "account_restore_credentials_invalid", "Nickname or recovery code is wrong")
        }
        val device = newDevice(account, body, protocol)
        emitToContacts(account, "contacts")
        return jsonReply(enrollmentResponse(account, device, withBundle = true))
    }

    private fun enrollmentResponse(account: QaStubAccount, device: QaStubDevice, withBundle: Boolean): JSONObject {
        val response = JSONObject()
            .put("account_id", account.id)
            .put("nickname", account.nickname)
            .put("device_token", device.token)
            .put("identity_public_key", account.publicKey)
            .put("device", deviceJson(device))
        if (withBundle) response.put("encrypted_identity_bundle", account.bundle)
        device.capability?.let { capability ->
            response.put("server_min_protocol", SERVER_MIN_PROTOCOL)
                .put("server_max_protocol", SERVER_MAX_PROTOCOL)
                .put("selected_protocol", 3)
                .put("device_capability_revision", capability.revision)
                .put("device_capability_digest", capability.digest)
                .put("server_accepted_profiles", JSONArray(capability.profiles))
                .put("capability_expires_at", capability.expiresAt)
        }
        return response
    }

    /** The device object; a protocol-3 device carries its whole capability document. */
    fun deviceJson(device: QaStubDevice): JSONObject {
        val mobile = device.platform == "android"
        val value = JSONObject()
            .put("id", device.id)
            .put("owner_id", device.ownerId)
            .put("platform", device.platform)
            .put("reports_location", mobile)
            .put("reports_battery", mobile)
            .put("supports_fcm", false)
        device.capability?.let { capability ->
            value.put("selected_protocol", 3)
                .put("capability_schema", 1)
                .put("interoperability_profiles", JSONArray(capability.profiles))
                .put("capability_expires_at", capability.expiresAt)
                .put("capability_revision", capability.revision)
                .put("capability_digest", capability.digest)
        }
        return value
    }

    // ---- capabilities and voice ---------------------------------------------------------------

    fun capabilities(caller: QaStubCaller, update: JSONObject?): QaStubReply {
        if (caller.protocol != 3) fail(400, "protocol_mismatch", "Capabilities require protocol 3")
        if (update != null) caller.device.capability = enrollmentCapability(update, caller.device.capability)
        return jsonReply(
            deviceJson(caller.device)
                .put("server_min_protocol", SERVER_MIN_PROTOCOL)
                .put("server_max_protocol", SERVER_MAX_PROTOCOL),
        )
    }

    fun voiceEligibility(caller: QaStubCaller, recipientOwnerId: String?): QaStubReply {
        if (caller.protocol != 3) fail(400, "protocol_mismatch", "Voice eligibility requires protocol 3")
        val recipient = requireContact(caller, recipientOwnerId)
        // Every other active device that would show the voice message counts.
        val relevant = devices.values.filter {
            it.active && it.id != caller.device.id && (it.ownerId == recipient.id || it.ownerId == caller.account.id)
        }.sortedBy { it.id }
        val capable = relevant.count { it.capability?.profiles?.contains(VOICE_PROFILE) == true }
        val blocking = if (relevant.isEmpty()) 1 else relevant.size - capable
        return jsonReply(
            JSONObject()
                .put("profile", VOICE_PROFILE)
                .put("eligible", relevant.isNotEmpty() && blocking == 0)
                .put("relevant_device_count", relevant.size)
                .put("capable_device_count", capable)
                .put("blocking_device_count", blocking)
                .put("capability_state_digest", sha256Hex(relevant.joinToString("\n") {
                    "${it.id}:${it.capability?.revision ?: 0}:${it.capability?.digest ?: "-"}"
                }))
                .put("evaluated_at", now()),
        )
    }

    // ---- read projections ---------------------------------------------------------------------

    private fun liveDevices(account: QaStubAccount) = devices.values.filter { it.active && it.ownerId == account.id }

    fun contactJson(account: QaStubAccount): JSONObject {
        val list = liveDevices(account)
        val array = JSONArray(list.map { device ->
            JSONObject()
                .put("id", device.id)
                .put("model", device.label)
                .put("platform", device.platform)
                .put("online", device.online)
                .put("in_app", device.online && device.foreground)
                .putOpt("last_seen_at", device.lastSeenAt)
        })
        return JSONObject()
            .put("owner_id", account.id)
            .put("owner_label", account.nickname)
            .put("online", list.any { it.online })
            .put("in_app", list.any { it.online && it.foreground })
            .put("visible", true)
            .put("identity_public_key", account.publicKey)
            .putOpt("last_seen_at", list.mapNotNull { it.lastSeenAt }.maxOrNull())
            .put("devices", array)
            .put("device_count", list.size)
            .put("location_visible_to_current_account", account.location != null)
            .putOpt("card_background", cardDescriptor(account))
    }

    private fun hiddenContactJson(ownerId: String, label: String) = JSONObject()
        .put("owner_id", ownerId).put("owner_label", label)
        .put("online", false).put("in_app", false).put("visible", false)

    private fun cardDescriptor(account: QaStubAccount): JSONObject? = account.card?.let {
        JSONObject()
            .put("revision", it.revision)
            .put("sha256", it.sha256)
            .put("mime_type", it.mimeType)
            .put("url", "/v1/accounts/${account.id}/card-background?v=${it.revision}")
    }

    fun messageJson(message: QaStubMessage): JSONObject = JSONObject()
        .put("id", message.id)
        .put("sender_owner_id", message.senderOwnerId)
        .put("sender_device_id", message.senderDeviceId)
        .put("recipient_owner_id", message.recipientOwnerId)
        .put("ciphertext", message.ciphertext)
        .put("created_at", message.createdAt)
        .putOpt("updated_at", message.updatedAt)
        .putOpt("delivered_at", message.deliveredAt)
        .putOpt("read_at", message.readAt)
        .putOpt("listened_at", message.listenedAt)
        .putOpt("media_id", message.media?.id)
        .putOpt("media_mime_type", message.media?.mimeType)
        .putOpt("media_size_bytes", message.media?.bytes?.size)
        .putOpt("media_duration_seconds", message.media?.durationSeconds)

    fun signalJson(signal: QaStubSignal): JSONObject = JSONObject()
        .put("id", signal.id)
        .put("type", signal.type)
        .put("sender_owner_id", signal.senderOwnerId)
        .put("sender_device_id", signal.senderDeviceId)
        .put("recipient_owner_id", signal.recipientOwnerId)
        .put("created_at", signal.createdAt)
        .putOpt("acknowledged_at", signal.acknowledgedAt)
        .putOpt("canceled_at", signal.canceledAt)

    private fun visibleMessage(owner: QaStubAccount, id: String) =
        messages[id]?.takeIf { it.senderOwnerId == owner.id || it.recipientOwnerId == owner.id }

    private fun visibleSignal(owner: QaStubAccount, id: String) =
        signals[id]?.takeIf { it.senderOwnerId == owner.id || it.recipientOwnerId == owner.id }

    private fun visibleContact(owner: QaStubAccount, id: String) =
        accounts[id]?.takeIf { it.live && it.id != owner.id }

    private fun visibleLocation(owner: QaStubAccount, id: String) = visibleContact(owner, id)?.location

    private fun unread(owner: QaStubAccount) = messages.values.count { it.recipientOwnerId == owner.id && it.readAt == null }

    /** Every record the owner sees, in the client's snapshot category order. */
    private fun snapshotRecords(owner: QaStubAccount): List<Pair<String, JSONObject>> {
        val ownSignals = signals.values.filter { it.senderOwnerId == owner.id || it.recipientOwnerId == owner.id }
            .sortedBy { it.createdAt }
        val byCategory = mapOf(
            "incoming_pending" to ownSignals.filter { it.pending && it.recipientOwnerId == owner.id }.map(::signalJson),
            "outgoing_recent" to ownSignals.filter { it.pending && it.senderOwnerId == owner.id }.map(::signalJson),
            "signal_history" to ownSignals.filter { !it.pending }.map(::signalJson),
            "contacts" to contactsOf(owner).sortedBy { it.id }.map(::contactJson),
            "locations" to contactsOf(owner).sortedBy { it.id }.mapNotNull { it.location },
            "chat_messages" to messages.values
                .filter { it.senderOwnerId == owner.id || it.recipientOwnerId == owner.id }
                .sortedBy { it.createdAt }.map(::messageJson),
        )
        return SNAPSHOT_CATEGORIES.flatMap { category -> byCategory.getValue(category).map { category to it } }
    }

    private fun currentDeviceJson(caller: QaStubCaller) = deviceJson(caller.device)

    private fun grouped(records: List<Pair<String, JSONObject>>, target: JSONObject): JSONObject {
        SNAPSHOT_CATEGORIES.forEach { category ->
            target.put(category, JSONArray(records.filter { it.first == category }.map { it.second }))
        }
        return target
    }

    // ---- protocol-2 sync ----------------------------------------------------------------------

    fun fullSyncV2(caller: QaStubCaller): QaStubReply {
        val owner = caller.account
        return jsonReply(
            grouped(snapshotRecords(owner), JSONObject())
                .put("revision", owner.revision)
                .put("current_device", currentDeviceJson(caller))
                .put("unread_chat_count", unread(owner)),
        )
    }

    fun deltaSyncV2(caller: QaStubCaller, since: Long): QaStubReply {
        val owner = caller.account
        val response = JSONObject().put("revision", owner.revision)
        val changed = owner.events.filter { it.first > since }.map { it.second to it.third }.distinct()
        val reset = since < 0 || since > owner.revision
        val contacts = JSONArray()
        val chats = JSONArray()
        val changedSignals = JSONArray()
        val locations = JSONArray()
        val unavailable = JSONArray()
        if (!reset) changed.forEach { (section, id) ->
            when (section) {
                "contacts" -> contacts.put(
                    visibleContact(owner, id)?.let(::contactJson)
                        ?: hiddenContactJson(id, accounts[id]?.nickname ?: id),
                )
                "chat" -> visibleMessage(owner, id)?.let { chats.put(messageJson(it)) }
                "signals" -> visibleSignal(owner, id)?.let { changedSignals.put(signalJson(it)) }
                "locations" -> visibleLocation(owner, id)?.let { locations.put(it) } ?: unavailable.put(id)
            }
        }
        return jsonReply(
            response.put("reset_required", reset)
                .put("contacts", contacts)
                .put("chat_messages", chats)
                .put("signals", changedSignals)
                .put("locations", locations)
                .put("location_unavailable_owner_ids", unavailable)
                .put("unread_chat_count", unread(owner)),
        )
    }

    // ---- protocol-3 sync ----------------------------------------------------------------------

    private fun requireV3(caller: QaStubCaller) {
        if (caller.protocol != 3) fail(400, "protocol_mismatch", "This sync requires protocol 3")
    }

    fun snapshotV3(caller: QaStubCaller): QaStubReply {
        requireV3(caller)
        val owner = caller.account
        val state = grouped(snapshotRecords(owner), JSONObject())
            .put("revision", owner.revision)
            .put("current_device", currentDeviceJson(caller))
            .put("unread_chat_count", unread(owner))
        return jsonReply(
            JSONObject().put("schema_version", 1).put("snapshot_revision", owner.revision).put("state", state),
        )
    }

    fun snapshotPageV3(caller: QaStubCaller, pageLimit: Int, continuation: String?): QaStubReply {
        requireV3(caller)
        val owner = caller.account
        val generation: SnapshotGeneration
        val start: Int
        if (continuation == null) {
            generation = SnapshotGeneration(
                id = UUID.randomUUID().toString().replace("-", ""),
                deviceId = caller.device.id,
                revision = owner.revision,
                serverTime = now(),
                unread = unread(owner),
                currentDevice = currentDeviceJson(caller).toString(),
                pageLimit = pageLimit,
                records = snapshotRecords(owner).map { it.first to it.second.toString() },
            )
            owner.generations[generation.id] = generation
            while (owner.generations.size > 8) owner.generations.remove(owner.generations.keys.first())
            start = 0
        } else {
            val parts = continuation.split('.')
            if (parts.size != 3 || parts[0] != "snap") fail(409, "continuation_invalid", "Snapshot continuation is invalid")
            generation = owner.generations[parts[1]]
                ?: fail(409, "snapshot_continuation_expired", "Snapshot generation has expired")
            start = parts[2].toIntOrNull() ?: -1
            if (generation.deviceId != caller.device.id || generation.pageLimit != pageLimit ||
                start !in 0 until generation.records.size
            ) fail(409, "continuation_invalid", "Snapshot continuation does not fit this generation")
        }
        val end = minOf(start + pageLimit, generation.records.size)
        val complete = end == generation.records.size
        val page = generation.records.subList(start, end).map { it.first to JSONObject(it.second) }
        return jsonReply(
            grouped(page, JSONObject())
                .put("schema_version", 1)
                .put("owner_id", owner.id)
                .put("snapshot_revision", generation.revision)
                .put("page_start_ordinal", start)
                .put("page_end_ordinal", end)
                .put("total_items", generation.records.size)
                .put("complete", complete)
                .put("continuation", if (complete) JSONObject.NULL else "snap.${generation.id}.$end")
                .put("server_time", generation.serverTime)
                .put("current_device", JSONObject(generation.currentDevice))
                .put("unread_chat_count", generation.unread),
        )
    }

    fun deltaV3(caller: QaStubCaller, since: Long, pageLimit: Int, continuation: String?): QaStubReply {
        requireV3(caller)
        val owner = caller.account
        val response = JSONObject()
            .put("schema_version", 1)
            .put("owner_id", owner.id)
            .put("base_revision", since)
            .put("unread_chat_count", unread(owner))
        if (since > owner.revision) {
            listOf("events", "signals", "locations", "chat_messages", "contacts").forEach { response.put(it, JSONArray()) }
            return jsonReply(
                response.put("page_end_revision", since).put("target_revision", owner.revision)
                    .put("reset_required", true).put("reset_reason", "cursor_ahead_of_server"),
            )
        }
        val target = if (continuation == null) {
            owner.revision
        } else {
            val value = continuation.removePrefix("delta.").toLongOrNull()
            if (!continuation.startsWith("delta.") || value == null || value < since || value > owner.revision) {
                fail(409, "continuation_invalid", "Delta continuation is invalid")
            }
            value
        }
        val events = owner.events.filter { it.first > since && it.first <= target }.take(pageLimit)
        val pageEnd = events.lastOrNull()?.first ?: target
        val touched = events.map { it.second to it.third }.distinct()
        val records = mapOf(
            "signals" to JSONArray(), "locations" to JSONArray(), "chat_messages" to JSONArray(), "contacts" to JSONArray(),
        )
        val deleted = sortedSetOf<String>()
        touched.forEach { (section, id) ->
            when (section) {
                "signals" -> visibleSignal(owner, id)?.let { records.getValue("signals").put(signalJson(it)) }
                "locations" -> visibleLocation(owner, id)?.let { records.getValue("locations").put(it) }
                "contacts" -> visibleContact(owner, id)?.let { records.getValue("contacts").put(contactJson(it)) }
                "chat" -> visibleMessage(owner, id)?.let { records.getValue("chat_messages").put(messageJson(it)) }
                    ?: deleted.add(id)
            }
        }
        records.forEach { (name, array) -> response.put(name, array) }
        return jsonReply(
            response.put("page_end_revision", pageEnd)
                .put("target_revision", target)
                .put("reset_required", false)
                .put("continuation", if (pageEnd < target) "delta.$target" else JSONObject.NULL)
                .put("events", JSONArray(events.map {
                    JSONObject().put("schema_version", 1).put("revision", it.first)
                        .put("section", it.second).put("entity_id", it.third)
                }))
                .put("deleted_chat_message_ids", JSONArray(deleted.toList())),
        )
    }

    // ---- chat -----------------------------------------------------------------------------------

    private fun requireCiphertext(value: String, limit: Int): String {
        if (!value.startsWith("v1.") || value.length > limit) fail(400, "ciphertext_invalid", "Ciphertext is not a v1 envelope")
        return value
    }

    fun sendMessage(caller: QaStubCaller, body: JSONObject): QaStubReply {
        val recipient = requireContact(caller, body.optStr("recipient_owner_id"))
        val ciphertext = requireCiphertext(body.str("ciphertext"), 128 * 1024)
        val attached = body.optStr("media_id")?.let { mediaId ->
            val item = media[mediaId]?.takeIf { it.ownerId == caller.account.id && it.recipientOwnerId == recipient.id }
                ?: fail(404, "media_not_found", "Media is not available for this recipient")
            if (item.messageId != null) fail(409, "media_already_attached", "Media is already attached to a message")
            item
        }
        val message = QaStubMessage(
            UUID.randomUUID().toString(), caller.account.id, caller.device.id, recipient.id, ciphertext, now(), attached,
        )
        attached?.messageId = message.id
        messages[message.id] = message
        emitToParticipants(message)
        return jsonReply(messageJson(message))
    }

    private fun ownMessage(caller: QaStubCaller, id: String, expectedUpdatedAt: String?): QaStubMessage {
        val message = visibleMessage(caller.account, id) ?: fail(404, "message_not_found", "Message does not exist")
        if (message.senderOwnerId != caller.account.id) fail(403, "message_not_owned", "Only the sender may change a message")
        if (expectedUpdatedAt != null && expectedUpdatedAt != (message.updatedAt ?: "none")) {
            fail(409, "message_precondition_failed", "Message was changed since it was read")
        }
        return message
    }

    fun editMessage(caller: QaStubCaller, id: String, body: JSONObject, expectedUpdatedAt: String?): QaStubReply {
        val message = ownMessage(caller, id, expectedUpdatedAt)
        message.ciphertext = requireCiphertext(body.str("ciphertext"), 128 * 1024)
        message.updatedAt = now()
        emitToParticipants(message)
        return jsonReply(messageJson(message))
    }

    fun deleteMessage(caller: QaStubCaller, id: String, expectedUpdatedAt: String?): QaStubReply {
        if (caller.protocol != 3) fail(400, "protocol_mismatch", "Message deletion requires protocol 3")
        val message = ownMessage(caller, id, expectedUpdatedAt)
        messages.remove(id)
        message.media?.let { media.remove(it.id) }
        emitToParticipants(message)
        return jsonReply(JSONObject().put("message_id", id).put("deleted_at", now()))
    }

    fun receipts(caller: QaStubCaller, body: JSONObject): QaStubReply {
        val state = body.str("state")
        if (state !in setOf("delivered", "read", "listened")) fail(400, "receipt_state_invalid", "Receipt state is invalid")
        val ids = body.optJSONArray("message_ids") ?: fail(400, "invalid_request", "message_ids is required")
        if (ids.length() !in 1..200) fail(400, "invalid_request", "Between 1 and 200 message IDs are allowed")
        val result = JSONArray()
        // Messages deleted in the meantime are skipped, so a queued receipt never blocks its lane.
        List(ids.length()) { ids.opt(it) as? String ?: fail(400, "invalid_request", "Message ID is not a string") }
            .distinct().mapNotNull { visibleMessage(caller.account, it) }.forEach { message ->
                if (message.recipientOwnerId != caller.account.id) {
                    fail(403, "receipt_forbidden", "Only the recipient may set receipts")
                }
                val stamp = now()
                val before = listOf(message.deliveredAt, message.readAt, message.listenedAt)
                if (message.deliveredAt == null) message.deliveredAt = stamp
                if (state != "delivered" && message.readAt == null) message.readAt = stamp
                if (state == "listened" && message.listenedAt == null) message.listenedAt = stamp
                if (before != listOf(message.deliveredAt, message.readAt, message.listenedAt)) emitToParticipants(message)
                result.put(messageJson(message))
            }
        return jsonReply(result)
    }

    // ---- signals --------------------------------------------------------------------------------

    fun createSignal(caller: QaStubCaller, body: JSONObject): QaStubReply {
        val type = body.str("type")
        if (!type.matches(Regex("[a-z][a-z0-9_]{0,31}"))) fail(400, "signal_type_invalid", "Signal type is invalid")
        val recipient = requireContact(caller, body.optStr("recipient_owner_id"))
        val signal = QaStubSignal(UUID.randomUUID().toString(), type, caller.account.id, caller.device.id, recipient.id, now())
        signals[signal.id] = signal
        emitSignal(signal)
        return jsonReply(signalJson(signal))
    }

    fun resolveSignal(caller: QaStubCaller, id: String, acknowledge: Boolean): QaStubReply {
        val signal = visibleSignal(caller.account, id) ?: fail(404, "signal_not_found", "Signal does not exist")
        if (acknowledge) {
            if (signal.recipientOwnerId != caller.account.id) fail(403, "signal_forbidden", "Only the recipient may acknowledge")
            if (signal.canceledAt != null) fail(409, "signal_canceled", "Signal was canceled")
            if (signal.acknowledgedAt == null) {
                signal.acknowledgedAt = now()
                emitSignal(signal)
            }
        } else {
            if (signal.senderOwnerId != caller.account.id) fail(403, "signal_forbidden", "Only the sender may cancel")
            if (signal.acknowledgedAt != null) fail(409, "signal_acknowledged", "Signal was acknowledged")
            if (signal.canceledAt == null) {
                signal.canceledAt = now()
                emitSignal(signal)
            }
        }
        return jsonReply(signalJson(signal))
    }

    // ---- media ----------------------------------------------------------------------------------

    fun uploadMedia(caller: QaStubCaller, body: JSONObject): QaStubReply {
        val recipient = requireContact(caller, body.optStr("recipient_owner_id"))
        val mimeType = body.str("mime_type").lowercase()
        if (!MIME_PATTERN.matches(mimeType)) fail(400, "media_mime_invalid", "MIME type is invalid")
        val duration = if (body.isNull("duration_seconds")) null else body.optInt("duration_seconds", -1)
        if (duration != null && duration !in 1..600) fail(400, "media_duration_invalid", "Duration is invalid")
        val bytes = runCatching { Base64.getDecoder().decode(body.str("encrypted_payload")) }
            .getOrElse { fail(400, "media_payload_invalid", "Payload is not standard Base64") }
        if (bytes.isEmpty() || bytes.size > 18_000_000) fail(413, "media_too_large", "Payload size is out of bounds")
        val item = QaStubMedia(UUID.randomUUID().toString(), caller.account.id, recipient.id, mimeType, duration, bytes)
        media[item.id] = item
        return jsonReply(
            JSONObject().put("id", item.id).put("mime_type", mimeType).put("size_bytes", bytes.size)
                .put("duration_seconds", duration ?: JSONObject.NULL),
        )
    }

    fun downloadMedia(caller: QaStubCaller, id: String): QaStubReply {
        val item = media[id]?.takeIf { it.ownerId == caller.account.id || it.recipientOwnerId == caller.account.id }
            ?: fail(404, "media_not_found", "Media does not exist")
        return QaStubReply(200, bytes = item.bytes, contentType = "application/octet-stream")
    }

    // ---- appearance -----------------------------------------------------------------------------

    fun appearance(caller: QaStubCaller): QaStubReply {
        val account = caller.account
        val value = JSONObject().put("avatar_color_id", account.avatarColor)
            .put("contacts", JSONArray(contactsOf(account).sortedBy { it.id }.map {
                JSONObject().put("owner_id", it.id).put("avatar_color_id", it.avatarColor).putOpt("card_background", cardDescriptor(it))
            }))
        cardDescriptor(account)?.let { value.put("card_background", it) }
        return jsonReply(value)
    }

    fun updateCard(caller: QaStubCaller, body: JSONObject): QaStubReply {
        val mimeType = body.str("mime_type")
        if (mimeType !in CARD_MIME_TYPES) fail(400, "card_background_mime_invalid", "MIME type is unsupported")
        val bytes = runCatching { Base64.getDecoder().decode(body.str("image_base64")) }
            .getOrElse { fail(400, "card_background_invalid", "Image is not standard Base64") }
        if (bytes.isEmpty() || bytes.size > 524_288) fail(413, "card_background_too_large", "Image size is out of bounds")
        if (!signatureMatches(bytes, mimeType)) fail(400, "card_background_signature_invalid", "Image signature does not match")
        val digest = sha256Hex(bytes)
        if (digest != body.str("sha256")) fail(400, "card_background_sha256_mismatch", "SHA-256 does not match the image")
        val account = caller.account
        account.cardRevision += 1
        account.card = CardBackground(account.cardRevision, mimeType, bytes, digest)
        emitToContacts(account, "contacts")
        return appearance(caller)
    }

    fun deleteCard(caller: QaStubCaller): QaStubReply {
        if (caller.account.card != null) {
            caller.account.card = null
            emitToContacts(caller.account, "contacts")
        }
        return appearance(caller)
    }

    fun downloadCard(caller: QaStubCaller, ownerId: String, revision: String?, ifNoneMatch: String?): QaStubReply {
        val owner = accounts[ownerId]?.takeIf { it.live }
        val card = owner?.card
        if (card == null || card.revision.toString() != revision) fail(404, "card_background_not_found", "No such card background")
        val etag = "\"${card.sha256}\""
        if (ifNoneMatch == etag) return QaStubReply(304, headers = mapOf("ETag" to etag))
        return QaStubReply(200, bytes = card.bytes, contentType = card.mimeType, headers = mapOf("ETag" to etag))
    }

    private fun signatureMatches(bytes: ByteArray, mimeType: String): Boolean {
        fun starts(vararg values: Int) = bytes.size >= values.size && values.indices.all { bytes[it] == values[it].toByte() }
        return when (mimeType) {
            "image/png" -> starts(0x89, 'P'.code, 'N'.code, 'G'.code, 0x0D, 0x0A, 0x1A, 0x0A)
            "image/jpeg" -> starts(0xFF, 0xD8, 0xFF)
            else -> bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP"
        }
    }

    // ---- presence and realtime ------------------------------------------------------------------

    fun setForeground(device: QaStubDevice, foreground: Boolean) {
        if (device.foreground == foreground) return
        device.foreground = foreground
        device.lastSeenAt = now()
        accounts[device.ownerId]?.let { emitToContacts(it, "contacts") }
    }

    fun presence(caller: QaStubCaller, body: JSONObject): QaStubReply {
        val active = body.opt("active") as? Boolean ?: fail(400, "invalid_request", "active must be a boolean")
        setForeground(caller.device, active)
        return jsonReply(JSONObject().put("active", active))
    }

    fun socketOpened(device: QaStubDevice) {
        device.sockets += 1
        if (device.sockets == 1) {
            device.lastSeenAt = now()
            accounts[device.ownerId]?.let { emitToContacts(it, "contacts") }
        }
    }

    fun socketClosed(device: QaStubDevice) {
        device.sockets = maxOf(0, device.sockets - 1)
        if (device.sockets == 0) {
            device.foreground = false
            device.lastSeenAt = now()
            accounts[device.ownerId]?.takeIf { device.active }?.let { emitToContacts(it, "contacts") }
        }
    }

    // ---- locations (the phone's side) -----------------------------------------------------------

    /** Stores the latest location of [account], as an Android phone would report it. */
    fun reportLocation(account: QaStubAccount, deviceId: String, model: String?, body: JSONObject): QaStubReply {
        if (!account.live) fail(404, "account_not_found", "Account does not exist")
        val latitude = body.optDouble("latitude", Double.NaN)
        val longitude = body.optDouble("longitude", Double.NaN)
        if (!latitude.isFinite() || latitude !in -90.0..90.0 || !longitude.isFinite() || longitude !in -180.0..180.0) {
            fail(400, "location_invalid", "Latitude or longitude is out of range")
        }
        val accuracy = body.optDouble("accuracy_m", 0.0)
        if (!accuracy.isFinite() || accuracy !in 0.0..100_000.0) fail(400, "location_invalid", "Accuracy is out of range")
        val battery = if (body.isNull("battery_percent")) null else body.optInt("battery_percent", -1)
        if (battery != null && battery !in 0..100) fail(400, "location_invalid", "Battery is out of range")
        val receivedAt = now()
        val capturedAt = body.optStr("captured_at")?.also {
            runCatching { Instant.parse(it) }.getOrElse { fail(400, "location_invalid", "captured_at is not an instant") }
        } ?: receivedAt
        val zone = body.optStr("timezone_id") ?: "Etc/UTC"
        runCatching { ZoneId.of(zone) }.getOrElse { fail(400, "location_invalid", "timezone_id is unknown") }
        val first = account.location == null
        account.location = JSONObject()
            .put("owner_id", account.id)
            .put("device_id", deviceId.take(200))
            .put("owner_label", account.nickname)
            .putOpt("model", model?.take(200))
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracy_m", accuracy)
            .putOpt("battery_percent", battery)
            .put("captured_at", capturedAt)
            .put("received_at", receivedAt)
            .put("timezone_id", zone)
        emitToContacts(account, "locations")
        if (first) emitToContacts(account, "contacts")
        return jsonReply(JSONObject(account.location.toString()))
    }

    fun stopLocation(account: QaStubAccount): QaStubReply {
        if (account.location != null) {
            account.location = null
            emitToContacts(account, "locations")
            emitToContacts(account, "contacts")
        }
        return QaStubReply(204)
    }

    // ---- device deactivation and account deletion -------------------------------------------------

    fun deactivate(caller: QaStubCaller): QaStubReply {
        caller.device.active = false
        pendingCloses += caller.device.id
        emitToContacts(caller.account, "contacts")
        return QaStubReply(204)
    }

    fun deleteAccount(caller: QaStubCaller, body: JSONObject): QaStubReply {
        val account = caller.account
        if (body.optString("confirmation") != "DELETE_ACCOUNT") fail(400, "confirmation_invalid", "Confirmation marker is invalid")
        if (nicknameKey(body.str("nickname")) != nicknameKey(account.nickname) ||
            !MessageDigest.isEqual(sha256Hex(body.str("recovery_auth_token")).toByteArray(), account.recoveryHash.toByteArray())
        ) fail(403, "account_delete_credentials_invalid", "Nickname or recovery code is wrong")
        val ownDevices = devices.values.filter { it.ownerId == account.id && it.active }
        ownDevices.forEach { it.active = false; pendingCloses += it.id }
        val ownMessages = messages.values.filter { it.senderOwnerId == account.id || it.recipientOwnerId == account.id }
        val ownSignals = signals.values.filter { it.senderOwnerId == account.id || it.recipientOwnerId == account.id }
        val ownMedia = media.values.filter { it.ownerId == account.id || it.recipientOwnerId == account.id }
        val hadLocation = account.location != null
        ownMessages.forEach { messages.remove(it.id) }
        ownSignals.forEach { signals.remove(it.id) }
        ownMedia.forEach { media.remove(it.id) }
        account.location = null
        account.card = null
        val deletedAt = now()
        account.deletedAt = deletedAt
        ownMessages.forEach(::emitToParticipants)
        ownSignals.forEach(::emitSignal)
        emitToContacts(account, "contacts")
        if (hadLocation) emitToContacts(account, "locations")
        return jsonReply(
            JSONObject().put("account_id", account.id).put("deleted_at", deletedAt).put("reason", "user_request")
                .put("deleted_counts", JSONObject()
                    .put("accounts", 1).put("devices", ownDevices.size).put("chat_messages", ownMessages.size)
                    .put("signals", ownSignals.size).put("media", ownMedia.size).put("locations", if (hadLocation) 1 else 0)),
        )
    }
}
