/*
 * Checks the protocol-3 JSON that a Windows desktop client receives from the server and turns it
 * into typed state. Enrollment and capability documents become a DesktopProtocolState. Full
 * snapshots, snapshot pages and delta pages become QaV3 values. Capability parsing checks the
 * fixed Windows policy, the profile list and the expiry, then recomputes a SHA-256 digest over a
 * canonical document and requires it to equal the server's. The three sync parsers then require
 * each response's owner, device, capability revision and digest to match the DesktopSession built
 * from that state, and wrap every failure in QaProtocolUpdateRequiredException.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopProtocolState
import com.talvira.desktop.core.storage.DesktopSession
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object QaProtocolV3 {
    /**
     * Enrollment advertises only this protocol, as both minimum and maximum. Capability and
     * snapshot parsing reject any selected protocol other than this one.
     */
    const val PROTOCOL = 3
    const val CAPABILITY_SCHEMA = 1
    const val DEFAULT_PAGE_LIMIT = 100
    const val MAX_PAGE_LIMIT = 500
    /**
     * Continuation tokens are measured as their default-charset byte length and must be 1 to 4096
     * bytes, so an empty string is rejected as well as an oversized one.
     */
    const val MAX_CONTINUATION_BYTES = 4_096
    /**
     * In a full snapshot this bound applies to each entity array and also to the sum of all
     * sections. In a snapshot page it caps total_items.
     */
    const val MAX_SNAPSHOT_RECORDS = 120_000
    /**
     * In a delta page this bound applies to each materialized array and to their combined size.
     */
    const val MAX_PAGE_RECORDS = 2_000

    /**
     * Every advertised or accepted profile list must contain all of these. The only other profile
     * accepted anywhere is voice.opus_ogg.v1. The list is already in ascending order, which the
     * sortedness checks below rely on.
     */
    val REQUIRED_PROFILES = listOf(
        "e2ee.p256_aesgcm_v1",
        "media.encrypted_json_v1",
        "outbox.idempotency.v1",
        "realtime.wakeup.v1",
        "sync.revision_delta_reset.v1"
    )

    /**
     * With voice enabled, the optional profile sorts after sync.revision_delta_reset.v1, giving
     * six entries with voice.opus_ogg.v1 last. With voice disabled, the result is exactly
     * REQUIRED_PROFILES.
     */
    fun advertisedProfiles(voiceOpusOggEnabled: Boolean): List<String> =
        (REQUIRED_PROFILES + listOfNotNull("voice.opus_ogg.v1".takeIf { voiceOpusOggEnabled }))
            .distinct()
            .sorted()

    /**
     * Writes the protocol range, profiles and schema into the given payload and returns that same
     * object, because org.json put returns its receiver. It throws IllegalArgumentException before
     * writing anything if the profile list breaks any rule.
     */
    fun addEnrollmentFields(payload: JSONObject, profiles: List<String> = REQUIRED_PROFILES): JSONObject {
        require(profiles.containsAll(REQUIRED_PROFILES)) { "Protocol-3 baseline profiles are missing" }
        // Comparing the list with its distinct, sorted copy enforces strict ascending order. For
        // example, [b, a] fails on order and [a, a] fails on duplication.
        require(profiles == profiles.distinct().sorted()) {
            "Advertised profiles must be unique and sorted"
        }
        require(profiles.all { it in REQUIRED_PROFILES || it == "voice.opus_ogg.v1" }) {
            "Unsupported Desktop interoperability profile"
        }
        return payload.put("protocol_min", PROTOCOL)
            .put("protocol_max", PROTOCOL)
            .put("interoperability_profiles", JSONArray(profiles))
            .put("capability_document_schema", CAPABILITY_SCHEMA)
    }

    /**
     * Builds the same enrollment fields on an empty object, so a capability update carries exactly
     * the four protocol keys.
     */
    fun capabilityUpdatePayload(profiles: List<String> = REQUIRED_PROFILES): JSONObject =
        addEnrollmentFields(JSONObject(), profiles)

    /**
     * The device object holds the capability document, while the server protocol range comes from
     * the top level. Each later check requires the top-level echo of a field to equal the value
     * parsed and digest-checked from the device. These checks are not wrapped by failClosed, so
     * they throw IllegalArgumentException or JSONException directly.
     */
    fun parseEnrollmentProtocolState(response: JSONObject): DesktopProtocolState {
        val device = response.requiredObject("device")
        val state = parseCapabilityDocument(
            device,
            response.requiredInt("server_min_protocol"),
            response.requiredInt("server_max_protocol")
        )
        require(response.requiredInt("selected_protocol") == state.selectedProtocol) {
            "Enrollment selected protocol disagrees with the device document"
        }
        require(response.requiredLong("device_capability_revision") == state.capabilityRevision) {
            "Enrollment capability revision disagrees with the device document"
        }
        require(response.requiredString("device_capability_digest") == state.capabilityDigest) {
            "Enrollment capability digest disagrees with the device document"
        }
        // This is an ordered list comparison, so the same profiles in a different order count as a
        // disagreement.
        require(response.stringList("server_accepted_profiles") == state.interoperabilityProfiles) {
            "Enrollment accepted profiles disagree with the device document"
        }
        require(response.nullableString("capability_expires_at") == state.capabilityExpiresAt) {
            "Enrollment capability expiry disagrees with the device document"
        }
        return state
    }

    /**
     * Used when the server range and the capability fields all sit in one flat response object.
     */
    fun parseCapabilityDocument(response: JSONObject): DesktopProtocolState =
        parseCapabilityDocument(
            source = response,
            serverMin = response.requiredInt("server_min_protocol"),
            serverMax = response.requiredInt("server_max_protocol")
        )

    /**
     * The vararg lookups below accept either the device-document key or the enrollment-response
     * key. The first key present wins.
     */
    private fun parseCapabilityDocument(
        source: JSONObject,
        serverMin: Int,
        serverMax: Int
    ): DesktopProtocolState {
        // A Windows document must declare exactly this platform and all three policy flags false.
        // The canonical digest input hard-codes these same values.
        require(source.requiredString("platform") == "windows") { "Capability platform is not Windows" }
        require(!source.requiredBoolean("reports_location")) { "Windows capability illegally reports location" }
        require(!source.requiredBoolean("reports_battery")) { "Windows capability illegally reports battery" }
        require(!source.requiredBoolean("supports_fcm")) { "Windows capability illegally supports FCM" }
        val selected = source.requiredInt("selected_protocol")
        // For example, if capability_schema is absent but capability_document_schema is 1, the
        // schema is 1. If both are absent, the error reads "Missing capability_schema".
        val schema = source.requiredInt("capability_schema", "capability_document_schema")
        val profiles = source.stringList(
            "interoperability_profiles",
            "server_accepted_profiles"
        )
        require(profiles.containsAll(REQUIRED_PROFILES)) {
            "Required protocol-3 profiles were not accepted"
        }
        require(profiles == profiles.distinct().sorted()) {
            "Accepted profiles are not unique and sorted"
        }
        require(profiles.all { it in REQUIRED_PROFILES || it == "voice.opus_ogg.v1" }) {
            "Capability document contains an unsupported interoperability profile"
        }
        // The expiry is required and must parse as an ISO-8601 instant. Only the original string
        // is stored, and that string is what feeds the digest.
        val expiry = source.nullableString("capability_expires_at")
        require(expiry != null) { "Protocol-3 capability expiry is missing" }
        runCatching { Instant.parse(expiry) }
            .getOrElse { throw IllegalArgumentException("Protocol-3 capability expiry is invalid", it) }
        // The revision is kept as given and is not part of the digest.
        val state = DesktopProtocolState(
            selectedProtocol = selected,
            serverMinProtocol = serverMin,
            serverMaxProtocol = serverMax,
            capabilityRevision = source.requiredLong("capability_revision", "device_capability_revision"),
            capabilityDigest = source.requiredString("capability_digest", "device_capability_digest"),
            capabilitySchema = schema,
            interoperabilityProfiles = profiles,
            capabilityExpiresAt = expiry
        )
        // The selected protocol is checked only after the state is built. It is also one of the
        // digest inputs.
        require(state.selectedProtocol == PROTOCOL) { "Server did not select protocol 3" }
        // The server's digest must equal the locally recomputed canonical digest, compared as
        // ASCII bytes with MessageDigest.isEqual.
        require(MessageDigest.isEqual(
            capabilityDigest(state).toByteArray(Charsets.US_ASCII),
            state.capabilityDigest.toByteArray(Charsets.US_ASCII)
        )) {
            "Capability digest does not match the canonical Windows document"
        }
        return state
    }

    /**
     * The result is the lowercase hex SHA-256 of the canonical JSON text: 64 characters, since
     * %02x pads each byte to two digits. It depends only on the expiry, the profiles in their
     * stored order, the schema and the selected protocol. Platform and policy are constants. It
     * throws if capabilityExpiresAt is null.
     */
    fun capabilityDigest(state: DesktopProtocolState): String {
        val profiles = state.interoperabilityProfiles.joinToString(",") { JSONObject.quote(it) }
        val expiry = JSONObject.quote(requireNotNull(state.capabilityExpiresAt))
        // Canonical, key-sorted form of the Windows capability document.
        val canonical = "{\"capability_expires_at\":$expiry," +
            "\"interoperability_profiles\":[$profiles],\"platform\":\"windows\"," +
            "\"policy\":{\"reports_battery\":false,\"reports_location\":false,\"supports_fcm\":false}," +
            "\"schema\":${state.capabilitySchema},\"selected_protocol\":${state.selectedProtocol}}"
        // The canonical string is encoded with Kotlin's default UTF-8, so any non-ASCII characters
        // in a profile or expiry affect the hash byte for byte.
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Parses a full, unpaged snapshot. Everything inside runs under failClosed, so any JSON or
     * require failure leaves the caller with an update-required error instead of a partial
     * snapshot.
     */
    fun parseSnapshot(session: DesktopSession, response: JSONObject): QaV3Snapshot = failClosed("snapshot") {
        response.requireSchema()
        val revision = response.requiredLong("snapshot_revision")
        val state = response.requiredObject("state")
        // The cursor returned to the caller must equal the revision embedded in the state, so the
        // state cannot be stored under a different revision.
        require(state.requiredLong("revision") == revision) { "Snapshot cursor does not match its state" }
        val currentDevice = state.requiredObject("current_device")
        require(currentDevice.requiredString("owner_id") == session.ownerId) {
            "Snapshot owner does not match the session"
        }
        require(currentDevice.requiredString("id") == session.deviceId) {
            "Snapshot device does not match the session"
        }
        require(currentDevice.requiredString("platform") == "windows") {
            "Snapshot current device is not Windows"
        }
        require(currentDevice.requiredInt("selected_protocol") == PROTOCOL) {
            "Snapshot current device protocol is invalid"
        }
        // These checks repeat validateSnapshotCurrentDevice inline. The capability revision and
        // digest must equal those of the session's authenticated protocol state.
        require(currentDevice.requiredLong("capability_revision") == session.protocolState.capabilityRevision) {
            "Snapshot capability revision does not match the authenticated session"
        }
        require(MessageDigest.isEqual(
            currentDevice.requiredString("capability_digest").toByteArray(Charsets.US_ASCII),
            session.protocolState.capabilityDigest.toByteArray(Charsets.US_ASCII)
        )) {
            "Snapshot capability digest does not match the authenticated session"
        }
        require(!currentDevice.requiredBoolean("reports_location") &&
            !currentDevice.requiredBoolean("reports_battery") &&
            !currentDevice.requiredBoolean("supports_fcm")) {
            "Snapshot contains an unsafe Windows policy"
        }
        // The three signal arrays share one map keyed by id, in insertion order. A signal listed
        // in more than one array is kept once, and every copy must be JSON-similar to the first.
        val signals = linkedMapOf<String, String>()
        listOf("incoming_pending", "outgoing_recent", "signal_history").forEach { field ->
            mergeRecords(
                target = signals,
                array = state.requiredArray(field),
                idField = "id",
                maximum = MAX_SNAPSHOT_RECORDS,
                section = "signals"
            )
        }
        // Locations and contacts are keyed by owner_id, so each section holds at most one entry
        // per owner.
        val locations = records(state.requiredArray("locations"), "owner_id", MAX_SNAPSHOT_RECORDS, "locations")
        val messages = records(state.requiredArray("chat_messages"), "id", MAX_SNAPSHOT_RECORDS, "chat")
        val contacts = records(state.requiredArray("contacts"), "owner_id", MAX_SNAPSHOT_RECORDS, "contacts")
        // Each array was already capped at MAX_SNAPSHOT_RECORDS, but the sections together must
        // also fit that one bound. For example, 70,000 signals plus 60,000 messages fails here.
        require(signals.size + locations.size + messages.size + contacts.size <= MAX_SNAPSHOT_RECORDS) {
            "Snapshot exceeds the provisional Desktop record bound"
        }
        // The unread count must be zero or more, and the owner is taken from the session, which
        // the current-device check has already matched.
        QaV3Snapshot(
            ownerId = session.ownerId,
            revision = revision,
            currentDeviceJson = currentDevice.toString(),
            signals = signals,
            locations = locations,
            chatMessages = messages,
            contacts = contacts,
            unreadChatCount = state.requiredInt("unread_chat_count").also { require(it >= 0) }
        )
    }

    /**
     * Parses one page of a paged snapshot. The requested limit is the one the caller used for the
     * request and must lie in 1..500. The page's record count is checked against it.
     */
    fun parseSnapshotPage(
        session: DesktopSession,
        response: JSONObject,
        requestedPageLimit: Int
    ): QaV3SnapshotPage = failClosed("snapshot page") {
        require(requestedPageLimit in 1..MAX_PAGE_LIMIT) { "Snapshot page limit is invalid" }
        val fields = response.keySet()
        // All legacy keys must be present, including continuation even when it is null. Beyond
        // those, only the two optional keys may appear, so any unknown field fails the page.
        require(fields.containsAll(LEGACY_SNAPSHOT_PAGE_KEYS)) {
            "Snapshot page schema contains unknown or missing fields"
        }
        require((fields - LEGACY_SNAPSHOT_PAGE_KEYS).all { it in SNAPSHOT_PAGE_OPTIONAL_KEYS }) {
            "Snapshot page schema contains unknown or missing fields"
        }
        response.requireSchema()
        // The sharing flag is only type-checked here and is not carried into the page.
        if (response.has("location_sharing_enabled")) {
            require(response.opt("location_sharing_enabled") is Boolean) {
                "Snapshot location sharing flag is not boolean"
            }
        }
        val ownerId = response.requiredString("owner_id")
        require(ownerId == session.ownerId) { "Snapshot owner does not match the session" }
        val revision = response.requiredLong("snapshot_revision")
        val start = response.requiredInt("page_start_ordinal")
        val end = response.requiredInt("page_end_ordinal")
        val total = response.requiredInt("total_items")
        // For example, start 100, end 200 and total 250 passes. End 260 with total 250 fails, as
        // does end 90 with start 100.
        require(revision >= 0 && start >= 0 && end >= start && total >= 0 && end <= total) {
            "Snapshot page ordinal range is invalid"
        }
        require(total <= MAX_SNAPSHOT_RECORDS) { "Snapshot exceeds the Desktop record bound" }
        val complete = response.requiredBoolean("complete")
        val continuation = response.nullableString("continuation")
        // Only a non-null continuation is length-checked. Whether one is required is decided by
        // the terminal-state check below.
        if (continuation != null) {
            val bytes = continuation.toByteArray().size
            require(bytes in 1..MAX_CONTINUATION_BYTES) {
                "Snapshot continuation exceeds the Desktop bound"
            }
        }
        // A complete page must end at total and carry no continuation. An incomplete page must
        // stop short of total and carry one. For example, end 250 with total 250 and complete
        // false fails.
        require(if (complete) end == total && continuation == null else end < total && continuation != null) {
            if (complete) "Completed snapshot page has an invalid terminal state" else "Incomplete snapshot page has no continuation"
        }
        val serverTime = response.requiredString("server_time")
        runCatching { Instant.parse(serverTime) }
            .getOrElse { throw IllegalArgumentException("Snapshot server time is invalid", it) }
        // The key may appear, but on a full snapshot page the list must be empty. When present, it
        // is still checked as a sorted, unique list of at most 500 entries first.
        val deletedIds = response.optionalSortedUniqueIds("deleted_chat_message_ids", 500)
        require(deletedIds.isEmpty()) { "A full snapshot cannot contain chat deletion tombstones" }
        val currentDevice = response.requiredObject("current_device")
        validateSnapshotCurrentDevice(session, currentDevice)
        // Records are flattened in SNAPSHOT_CATEGORIES order. Each entity is validated by its
        // section rules and keyed by that section's id field, so contacts and locations use
        // owner_id.
        val records = SNAPSHOT_CATEGORIES.flatMap { category ->
            val (section, idField) = SNAPSHOT_CATEGORY_LAYOUT.getValue(category)
            response.requiredArray(category).mapObjects { entity ->
                entity.validateEntity(section)
                val entityId = entity.requiredString(idField)
                require(entityId.length <= 200)
                val json = entity.toString()
                require(json.toByteArray().size <= 65_536) {
                    "Protocol-3 snapshot entity exceeds its byte bound"
                }
                QaV3SnapshotRecord(category, entityId, json)
            }
        }
        // The item count must equal the ordinal span. For example, start 100 and end 200 requires
        // exactly 100 records across all six arrays.
        require(records.size == end - start) { "Snapshot page item count does not match its ordinal range" }
        require(records.size <= requestedPageLimit) { "Snapshot page exceeds its frozen page limit" }
        // Unlike parseSnapshot's merge, a repeated id within the same category is rejected
        // outright. The same id in two different signal categories is still allowed.
        require(records.groupingBy { it.category to it.entityId }.eachCount().values.all { it == 1 }) {
            "Snapshot page contains a duplicate category entity"
        }
        // An incomplete page must advance by at least one record. A complete page may be empty, as
        // with total 0 and start equal to end equal to 0.
        require(records.isNotEmpty() || complete) { "Incomplete snapshot page made no progress" }
        QaV3SnapshotPage(
            ownerId = ownerId,
            snapshotRevision = revision,
            pageStartOrdinal = start,
            pageEndOrdinal = end,
            totalItems = total,
            complete = complete,
            continuation = continuation,
            serverTime = serverTime,
            currentDeviceJson = currentDevice.toString(),
            unreadChatCount = response.requiredInt("unread_chat_count").also { require(it >= 0) },
            records = records
        )
    }

    /**
     * Parses one page of revision deltas. Events cover (base_revision, page_end_revision], and
     * target_revision is where the sequence ends. The materialized records must each be backed by
     * an event on the page.
     */
    fun parseDelta(session: DesktopSession, response: JSONObject): QaV3DeltaPage = failClosed("delta page") {
        response.requireSchema()
        val ownerId = response.requiredString("owner_id")
        require(ownerId == session.ownerId) { "Delta owner does not match the session" }
        val base = response.requiredLong("base_revision")
        val pageEnd = response.requiredLong("page_end_revision")
        val target = response.requiredLong("target_revision")
        require(base >= 0 && pageEnd >= 0 && target >= 0) {
            "Delta cursor range is invalid"
        }
        val reset = response.requiredBoolean("reset_required")
        // A reset page skips the ordering check here but is held to pageEnd equal to base further
        // down. Otherwise base ≤ pageEnd ≤ target must hold.
        require(reset || pageEnd >= base && target >= pageEnd) {
            "Delta cursor range is invalid"
        }
        val continuation = response.nullableString("continuation")
        if (continuation != null) {
            val bytes = continuation.toByteArray().size
            require(bytes in 1..MAX_CONTINUATION_BYTES) {
                "Delta continuation exceeds the Desktop bound"
            }
        }
        // Each event needs schema_version 1, a known section and an entity id of at most 200
        // characters. The wildcard id "*" is rejected on every page, reset pages included.
        val events = response.requiredArray("events").mapObjects { event ->
            event.requireSchema()
            val revision = event.requiredLong("revision")
            val section = event.requiredString("section")
            require(section in SECTIONS) { "Unknown delta section" }
            val entityId = event.requiredString("entity_id")
            require(entityId.length <= 200 && entityId != "*") {
                "Delta wildcard requires an explicit reset page"
            }
            QaV3SyncEvent(revision, section, entityId)
        }
        require(events.size <= 500) { "Delta event page exceeds its bound" }
        // Revisions must strictly increase, lie in base+1..pageEnd, and end exactly at pageEnd.
        // For example, base 10 and pageEnd 15 accepts events 11, 13, 15 but not 11, 13 or 10, 15.
        require(events.zipWithNext().all { (left, right) -> right.revision > left.revision }) {
            "Delta events are not strictly ordered"
        }
        require(events.all { it.revision in (base + 1)..pageEnd }) {
            "Delta event revision is outside the page"
        }
        require(events.isEmpty() || events.last().revision == pageEnd) {
            "Delta page end does not match its last event"
        }
        // Each materialized section is keyed as in snapshots: signals and chat by id, locations
        // and contacts by owner_id.
        val signals = records(response.requiredArray("signals"), "id", MAX_PAGE_RECORDS, "signals")
        val locations = records(response.requiredArray("locations"), "owner_id", MAX_PAGE_RECORDS, "locations")
        val messages = records(response.requiredArray("chat_messages"), "id", MAX_PAGE_RECORDS, "chat")
        val deletedChatIds = response.optionalSortedUniqueIds(
            "deleted_chat_message_ids",
            500
        )
        val contacts = records(response.requiredArray("contacts"), "owner_id", MAX_PAGE_RECORDS, "contacts")
        val total = signals.size + locations.size + messages.size + contacts.size
        require(total <= MAX_PAGE_RECORDS) {
            "Delta page exceeds the Desktop record bound"
        }
        // Every materialized record must have an event with the same section and entity id. An
        // event need not have a record, and chat events without one are accounted for as
        // tombstones below.
        signals.requireRecordsBelongToEvents(events, "signals")
        locations.requireRecordsBelongToEvents(events, "locations")
        messages.requireRecordsBelongToEvents(events, "chat")
        contacts.requireRecordsBelongToEvents(events, "contacts")
        val changedChatIds = events.filter { it.section == "chat" }
            .mapTo(linkedSetOf()) { it.entityId }
        require(changedChatIds.size <= 500) { "Delta contains too many unique chat events" }
        // Tombstones must be exactly the changed chat ids that have no materialized message. For
        // example, chat events a, b, c with message a requires deleted ids [b, c].
        require(deletedChatIds.toSet() == changedChatIds - messages.keys) {
            "Delta chat deletion tombstones disagree with its materialized chat events"
        }
        // A reset page carries no events, records or continuation, and its page end stays at base.
        // A final page must reach target, and a continued page must stop before it.
        if (reset) {
            require(pageEnd == base && events.isEmpty() && total == 0 && continuation == null) {
                "Reset page attempted to carry mutations"
            }
        } else if (continuation == null) {
            require(pageEnd == target) {
                "Final delta page did not reach its target"
            }
        } else {
            require(pageEnd < target) {
                "Continued delta page already reached its target"
            }
        }
        // reset_reason is passed through without any checks and may be null.
        QaV3DeltaPage(
            ownerId = ownerId,
            baseRevision = base,
            pageEndRevision = pageEnd,
            targetRevision = target,
            resetRequired = reset,
            resetReason = response.nullableString("reset_reason"),
            continuation = continuation,
            events = events,
            signals = signals,
            locations = locations,
            chatMessages = messages,
            contacts = contacts,
            unreadChatCount = response.requiredInt("unread_chat_count").also { require(it >= 0) }
        )
    }

    // Any decoding failure becomes an update-required error so callers keep their last good state.
    private inline fun <T> failClosed(kind: String, block: () -> T): T =
        try {
            block()
        } catch (error: QaProtocolUpdateRequiredException) {
            // An update-required error, such as an unsupported schema_version, is rethrown
            // unchanged so its own message survives. Everything else, including JSONException and
            // IllegalArgumentException from require, is wrapped.
            throw error
        } catch (error: Exception) {
            throw QaProtocolUpdateRequiredException(
                "Protocol-3 $kind is unknown or undecodable; last-good state must be preserved",
                error
            )
        }

    /**
     * Only schema_version 1 is accepted. A missing field throws through requiredInt and is wrapped
     * by the enclosing failClosed.
     */
    private fun JSONObject.requireSchema() {
        val actual = requiredInt("schema_version")
        if (actual != 1) {
            throw QaProtocolUpdateRequiredException("Protocol-3 schema $actual is unsupported")
        }
    }

    /**
     * Returns a fresh insertion-ordered map of id to entity JSON text, with the same bound,
     * validation and duplicate rules as mergeRecords.
     */
    private fun records(
        array: JSONArray,
        idField: String,
        maximum: Int,
        section: String
    ): LinkedHashMap<String, String> =
        linkedMapOf<String, String>().also {
            mergeRecords(it, array, idField, maximum, section)
        }

    /**
     * Adds validated entities from the array into target, keyed by idField. The array-length bound
     * applies to this array only, not to entries already in target. Each id must be at most 200
     * characters, and each entity's serialized JSON at most 65,536 bytes.
     */
    private fun mergeRecords(
        target: MutableMap<String, String>,
        array: JSONArray,
        idField: String,
        maximum: Int,
        section: String
    ) {
        require(array.length() <= maximum) { "Protocol-3 entity array exceeds its bound" }
        for (index in 0 until array.length()) {
            val value = array.getJSONObject(index)
            value.validateEntity(section)
            val id = value.requiredString(idField)
            require(id.length <= 200)
            val json = value.toString()
            require(json.toByteArray().size <= 65_536) {
                "Protocol-3 entity exceeds its byte bound"
            }
            // The first copy of an id is kept. A later copy must be JSONObject.similar to it, so
            // the same entity repeated is tolerated but differing content fails.
            val previous = target.putIfAbsent(id, json)
            if (previous != null) {
                require(JSONObject(previous).similar(value)) {
                    "Conflicting duplicate protocol-3 entity"
                }
            }
        }
    }

    /**
     * This order fixes how snapshot page records are flattened, and so what the ordinal range
     * counts.
     */
    private val SNAPSHOT_CATEGORIES = listOf(
        "incoming_pending", "outgoing_recent", "signal_history",
        "contacts", "locations", "chat_messages"
    )

    /**
     * Maps each snapshot array to the validation section and id field used for its records.
     */
    private val SNAPSHOT_CATEGORY_LAYOUT = mapOf(
        "incoming_pending" to ("signals" to "id"),
        "outgoing_recent" to ("signals" to "id"),
        "signal_history" to ("signals" to "id"),
        "locations" to ("locations" to "owner_id"),
        "chat_messages" to ("chat" to "id"),
        "contacts" to ("contacts" to "owner_id")
    )

    /**
     * Every snapshot page must contain all of these keys.
     */
    private val LEGACY_SNAPSHOT_PAGE_KEYS = setOf(
        "schema_version", "owner_id", "snapshot_revision", "page_start_ordinal",
        "page_end_ordinal", "total_items", "complete", "continuation", "server_time",
        "current_device", "incoming_pending", "outgoing_recent", "signal_history",
        "locations", "chat_messages", "contacts", "unread_chat_count"
    )

    /**
     * The only keys a snapshot page may add beyond the legacy set.
     */
    private val SNAPSHOT_PAGE_OPTIONAL_KEYS = setOf(
        "deleted_chat_message_ids", "location_sharing_enabled"
    )

    /**
     * Delta event sections. They match the sections validateEntity accepts.
     */
    private val SECTIONS = setOf("signals", "locations", "chat", "contacts")
    private const val MAX_CONTACT_DEVICES = 64

    /**
     * Checks the required fields of a materialized entity by section and returns nothing. Failures
     * throw, and an unknown section throws update-required directly.
     */
    private fun JSONObject.validateEntity(section: String) {
        when (section) {
            "signals" -> {
                requiredString("id")
                requiredString("type")
                requiredString("sender_device_id")
                requiredString("sender_owner_id")
                requiredString("created_at")
            }
            "locations" -> parseQaLocation(this)
            "contacts" -> {
                requiredString("owner_id")
                requiredString("owner_label")
                val online = requiredBoolean("online")
                val inApp = requiredBoolean("in_app")
                requiredBoolean("visible")
                // This flag is optional, but when present it must be a boolean.
                if (has("location_visible_to_current_account")) {
                    requiredBoolean("location_visible_to_current_account")
                }
                // A null card_background is treated as absent. Otherwise it is parsed together
                // with the contact's owner_id.
                if (has("card_background") && !isNull("card_background")) {
                    parseQaCardBackgroundDescriptor(
                        getJSONObject("card_background"),
                        requiredString("owner_id")
                    )
                }
                // A contact may list up to 64 devices with unique ids. Its top-level online and
                // in_app flags must equal the OR of the devices' flags. For example, devices
                // online false and true require online true, and an empty array requires both
                // flags false.
                if (has("devices")) {
                    val devices = requiredArray("devices")
                    require(devices.length() <= MAX_CONTACT_DEVICES) {
                        "Protocol-3 contact device array exceeds its bound"
                    }
                    val ids = linkedSetOf<String>()
                    var aggregateOnline = false
                    var aggregateInApp = false
                    for (index in 0 until devices.length()) {
                        val device = devices.getJSONObject(index)
                        val id = device.requiredString("id")
                        require(id.length <= 160)
                        require(ids.add(id)) {
                            "Protocol-3 contact contains a duplicate device ID"
                        }
                        require(device.requiredString("model").length <= 160)
                        require(device.requiredString("platform") in setOf("android", "windows")) {
                            "Protocol-3 contact device platform is unsupported"
                        }
                        aggregateOnline = aggregateOnline || device.requiredBoolean("online")
                        aggregateInApp = aggregateInApp || device.requiredBoolean("in_app")
                    }
                    // An absent or null device_count defaults to the array length, so it can only
                    // ever disagree when it is given explicitly.
                    val deviceCount = if (has("device_count") && !isNull("device_count")) {
                        requiredInt("device_count")
                    } else {
                        devices.length()
                    }
                    require(deviceCount == devices.length()) {
                        "Protocol-3 contact device count disagrees with its device array"
                    }
                    require(online == aggregateOnline && inApp == aggregateInApp) {
                        "Protocol-3 contact aggregate disagrees with its device array"
                    }
                }
            }
            "chat" -> {
                requiredString("id")
                requiredString("sender_device_id")
                requiredString("sender_owner_id")
                // Chat bodies must be v1 ciphertext envelopes. Only the prefix is checked here.
                require(requiredString("ciphertext").startsWith("v1.")) {
                    "Chat entity is not an encrypted v1 envelope"
                }
                requiredString("created_at")
            }
            else -> throw QaProtocolUpdateRequiredException(
                "Unknown materialized protocol-3 section"
            )
        }
    }

    /**
     * Same current-device checks as parseSnapshot. The bare require calls produce
     * IllegalArgumentException, which the caller's failClosed wraps.
     */
    private fun validateSnapshotCurrentDevice(session: DesktopSession, currentDevice: JSONObject) {
        require(currentDevice.requiredString("owner_id") == session.ownerId)
        require(currentDevice.requiredString("id") == session.deviceId)
        require(currentDevice.requiredString("platform") == "windows")
        require(currentDevice.requiredInt("selected_protocol") == PROTOCOL)
        require(currentDevice.requiredLong("capability_revision") == session.protocolState.capabilityRevision)
        require(MessageDigest.isEqual(
            currentDevice.requiredString("capability_digest").toByteArray(Charsets.US_ASCII),
            session.protocolState.capabilityDigest.toByteArray(Charsets.US_ASCII)
        ) ) { "Snapshot capability digest does not match the authenticated session" }
        require(!currentDevice.requiredBoolean("reports_location") &&
            !currentDevice.requiredBoolean("reports_battery") &&
            !currentDevice.requiredBoolean("supports_fcm")
        ) { "Snapshot contains an unsafe Windows policy" }
    }

    /**
     * Collects the entity ids of this section's events and requires every map key to be among
     * them.
     */
    private fun Map<String, String>.requireRecordsBelongToEvents(
        events: List<QaV3SyncEvent>,
        section: String
    ) {
        val eventIds = events.filter { it.section == section }
            .mapTo(linkedSetOf()) { it.entityId }
        require(keys.all { it in eventIds }) {
            "Delta materialized an entity without a matching event"
        }
    }

    /**
     * An absent key yields an empty list. A present key, even with an empty array, goes through
     * full validation.
     */
    private fun JSONObject.optionalSortedUniqueIds(
        name: String,
        maximum: Int
    ): List<String> =
        if (has(name)) requiredSortedUniqueIds(name, maximum) else emptyList()

    /**
     * Each entry must be a non-blank string of at most 200 characters. The whole list must be
     * strictly ascending by string order, so ["b","a"] and ["a","a"] both fail.
     */
    private fun JSONObject.requiredSortedUniqueIds(name: String, maximum: Int): List<String> {
        val array = requiredArray(name)
        require(array.length() <= maximum) { "$name exceeds its bound" }
        val values = buildList {
            for (index in 0 until array.length()) {
                val value = array.getString(index)
                require(value.isNotBlank() && value.length <= 200) { "$name contains an invalid ID" }
                add(value)
            }
        }
        require(values == values.sorted() && values.size == values.toSet().size) {
            "$name must be sorted and unique"
        }
        return values
    }

    private fun JSONObject.requiredObject(name: String): JSONObject =
        getJSONObject(name)

    private fun JSONObject.requiredArray(name: String): JSONArray =
        getJSONArray(name)

    /**
     * Returns the value of the first name present. If none is present, the error names the first
     * alias. A present but blank value fails, so callers never see an empty string.
     */
    private fun JSONObject.requiredString(vararg names: String): String =
        names.firstOrNull { has(it) }.let { name ->
            require(name != null) { "Missing ${names.first()}" }
            getString(name).also { require(it.isNotBlank()) { "$name is blank" } }
        }

    /**
     * A key that is absent and a key holding JSON null both give null.
     */
    private fun JSONObject.nullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else getString(name)

    private fun JSONObject.requiredInt(vararg names: String): Int =
        names.firstOrNull { has(it) }.let { name ->
            require(name != null) { "Missing ${names.first()}" }
            getInt(name)
        }

    private fun JSONObject.requiredLong(vararg names: String): Long =
        names.firstOrNull { has(it) }.let { name ->
            require(name != null) { "Missing ${names.first()}" }
            getLong(name)
        }

    /**
     * Takes no aliases and has no custom message. Absent or non-boolean values throw JSONException
     * from getBoolean.
     */
    private fun JSONObject.requiredBoolean(name: String): Boolean = getBoolean(name)

    /**
     * Uses the first present alias and keeps array order, without checking for blanks, uniqueness
     * or order. Callers apply those rules themselves.
     */
    private fun JSONObject.stringList(vararg names: String): List<String> =
        names.firstOrNull { has(it) }.let { name ->
            require(name != null) { "Missing ${names.first()}" }
            val array = getJSONArray(name)
            buildList {
                for (index in 0 until array.length()) add(array.getString(index))
            }
        }

    /**
     * getJSONObject throws if any element is not an object, so one bad element fails the whole
     * array.
     */
    private inline fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> = buildList {
        for (index in 0 until length()) add(transform(getJSONObject(index)))
    }
}
