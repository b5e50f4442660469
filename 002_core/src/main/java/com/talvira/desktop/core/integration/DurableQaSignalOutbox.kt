package com.talvira.desktop.core.integration

import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable, bounded FIFO outbox of signal commands. Each persisted command carries its V3
 * operation kind and request digest, which are verified against the command on load.
 */
class DurableQaSignalOutbox internal constructor(
    private val path: Path,
    private val maxItems: Int,
    private val storageBinding: DesktopStorageBinding?,
    private val replacePersisted: (String?) -> Unit,
) {
    private val items: MutableList<QaSignalCommand> = load().toMutableList()

    constructor(path: Path = defaultPath(), maxItems: Int = MAX_ITEMS, storageBinding: DesktopStorageBinding? = null) :
        this(path, maxItems, storageBinding, AtomicQaOutboxPersistence(path)::replace)

    init {
        require(maxItems > 0)
        require(items.size <= maxItems) { "Stored signal outbox exceeds its bounded capacity" }
        items.forEach(::validate)
    }

    @Synchronized
    fun enqueue(command: QaSignalCommand) {
        validate(command)
        val existing = items.firstOrNull { it.id == command.id }
        if (existing != null) {
            require(existing == command) { "Signal command ID conflicts with another payload" }
            return
        }
        check(items.size < maxItems) { "Signal outbox capacity reached; existing commands were retained" }
        val next = items + command
        persistCandidate(next)
        commit(next)
    }

    @Synchronized fun firstOrNull(): QaSignalCommand? = items.firstOrNull()

    @Synchronized fun snapshot(): List<QaSignalCommand> = items.toList()

    @Synchronized
    fun remove(id: String) {
        val next = items.filterNot { it.id == id }
        if (next.size == items.size) return
        persistCandidate(next)
        commit(next)
    }

    @Synchronized
    fun clear() {
        if (items.isEmpty() && !Files.exists(path)) return
        persistCandidate(emptyList())
        commit(emptyList())
    }

    private fun load(): List<QaSignalCommand> {
        if (!Files.exists(path)) return emptyList()
        require(Files.isRegularFile(path)) { "Signal outbox path is not a regular file" }
        require(Files.size(path) <= MAX_FILE_BYTES) { "Stored signal outbox exceeds its byte bound" }
        return try {
            val root = JSONObject(Files.readString(path, Charsets.UTF_8))
            DesktopStorageBindingJson.requireExpected(root, storageBinding)
            val array = root.getJSONArray("items")
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val value = array.getJSONObject(index)
                    val command = QaSignalCommand(
                        id = value.getString("id"),
                        action = QaSignalAction.valueOf(value.getString("action")),
                        signalId = value.nullableString("signal_id"),
                        recipientOwnerId = value.nullableString("recipient_owner_id"),
                        type = value.nullableString("type"),
                        idempotencyKey = value.nullableString("idempotency_key"),
                    )
                    QaProtocolV3Mutation.requirePersisted(
                        value.getString("operation_kind"),
                        value.getString("operation_id"),
                        value.getString("request_digest_sha256"),
                        operation(command),
                    )
                    add(command)
                }
            }
        } catch (error: Exception) {
            throw IllegalStateException("Durable signal outbox is invalid", error)
        }
    }

    private fun persistCandidate(next: List<QaSignalCommand>) {
        if (next.isEmpty()) {
            replacePersisted(null)
            return
        }
        val root = DesktopStorageBindingJson.put(JSONObject(), storageBinding).put(
            "items",
            JSONArray(
                next.map { command ->
                    val identity = operation(command)
                    JSONObject()
                        .put("id", command.id)
                        .put("action", command.action.name)
                        .put("signal_id", command.signalId)
                        .put("recipient_owner_id", command.recipientOwnerId)
                        .put("type", command.type)
                        .put("idempotency_key", command.idempotencyKey)
                        .put("operation_kind", identity.kind)
                        .put("operation_id", identity.operationId)
                        .put("request_digest_sha256", identity.digestSha256)
                },
            ),
        )
        val serialized = root.toString()
        require(serialized.toByteArray(Charsets.UTF_8).size <= MAX_FILE_BYTES)
        replacePersisted(serialized)
    }

    // Acknowledge and cancel are sent with the command ID as their operation ID.
    internal fun operation(command: QaSignalCommand): QaV3OperationIdentity =
        when (command.action) {
            QaSignalAction.Create -> QaProtocolV3Mutation.signalCreate(
                requireNotNull(command.idempotencyKey),
                requireNotNull(command.recipientOwnerId),
                requireNotNull(command.type),
            )
            QaSignalAction.Acknowledge -> QaProtocolV3Mutation.signalAcknowledge(command.id, requireNotNull(command.signalId))
            QaSignalAction.Cancel -> QaProtocolV3Mutation.signalCancel(command.id, requireNotNull(command.signalId))
        }

    private fun validate(command: QaSignalCommand) {
        require(command.id.isNotBlank() && command.id.length <= 256)
        when (command.action) {
            QaSignalAction.Create -> require(command.signalId == null) { "Signal create command cannot name a signal" }
            else -> require(command.signalId?.matches(Regex("^[A-Za-z0-9._:-]{1,256}$")) == true) {
                "Signal command requires a valid signal ID"
            }
        }
        operation(command)
    }

    private fun commit(next: List<QaSignalCommand>) {
        items.clear()
        items += next
    }

    private fun JSONObject.nullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else getString(name)

    companion object {
        const val MAX_ITEMS = 256
        const val MAX_FILE_BYTES = 1L * 1024 * 1024

        fun defaultPath(): Path {
            val localAppData = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
                ?: error("LOCALAPPDATA is unavailable")
            return Path.of(localAppData, "TalviRa", "signals.v1.json")
        }
    }
}
