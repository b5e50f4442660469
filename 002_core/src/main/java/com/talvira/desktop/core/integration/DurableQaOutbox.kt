package com.talvira.desktop.core.integration

import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable, bounded FIFO outbox of encrypted text messages. Each persisted item carries its V3
 * operation kind and request digest, which are verified against the item on load.
 */
class DurableQaOutbox internal constructor(
    private val path: Path,
    private val maxItems: Int,
    private val storageBinding: DesktopStorageBinding?,
    private val replacePersisted: (String?) -> Unit,
) {
    private val items: MutableList<QaOutboxItem> = load().toMutableList()

    constructor(path: Path = defaultPath(), maxItems: Int = MAX_ITEMS, storageBinding: DesktopStorageBinding? = null) :
        this(path, maxItems, storageBinding, AtomicQaOutboxPersistence(path)::replace)

    init {
        require(maxItems > 0)
        require(items.size <= maxItems) { "Stored text outbox exceeds its bounded capacity" }
        items.forEach(::validate)
    }

    @Synchronized
    fun enqueue(item: QaOutboxItem) {
        validate(item)
        val existing = items.firstOrNull { it.id == item.id }
        if (existing != null) {
            require(existing == item) { "Text outbox item ID conflicts with another payload" }
            return
        }
        check(items.size < maxItems) { "Text outbox capacity reached; existing messages were retained" }
        val next = items + item
        persistCandidate(next)
        commit(next)
    }

    @Synchronized fun firstOrNull(): QaOutboxItem? = items.firstOrNull()

    @Synchronized fun snapshot(): List<QaOutboxItem> = items.toList()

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

    private fun load(): List<QaOutboxItem> {
        if (!Files.exists(path)) return emptyList()
        require(Files.isRegularFile(path)) { "Text outbox path is not a regular file" }
        require(Files.size(path) <= MAX_FILE_BYTES) { "Stored text outbox exceeds its byte bound" }
        return try {
            val root = JSONObject(Files.readString(path, Charsets.UTF_8))
            DesktopStorageBindingJson.requireExpected(root, storageBinding)
            val array = root.getJSONArray("items")
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val value = array.getJSONObject(index)
                    val item = QaOutboxItem(
                        id = value.getString("id"),
                        recipientOwnerId = value.getString("recipient_owner_id"),
                        ciphertext = value.getString("ciphertext"),
                        idempotencyKey = value.getString("idempotency_key"),
                    )
                    QaProtocolV3Mutation.requirePersisted(
                        value.getString("operation_kind"),
                        value.getString("operation_id"),
                        value.getString("request_digest_sha256"),
                        operation(item),
                    )
                    add(item)
                }
            }
        } catch (error: Exception) {
            throw IllegalStateException("Durable text outbox is invalid", error)
        }
    }

    private fun persistCandidate(next: List<QaOutboxItem>) {
        if (next.isEmpty()) {
            replacePersisted(null)
            return
        }
        val root = DesktopStorageBindingJson.put(JSONObject(), storageBinding).put(
            "items",
            JSONArray(
                next.map { item ->
                    val identity = operation(item)
                    JSONObject()
                        .put("id", item.id)
                        .put("recipient_owner_id", item.recipientOwnerId)
                        .put("ciphertext", item.ciphertext)
                        .put("idempotency_key", item.idempotencyKey)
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

    internal fun operation(item: QaOutboxItem): QaV3OperationIdentity =
        QaProtocolV3Mutation.chatCreate(item.idempotencyKey, item.ciphertext, item.recipientOwnerId, null)

    private fun validate(item: QaOutboxItem) {
        require(item.id.isNotBlank() && item.id.length <= 256 && item.recipientOwnerId.isNotBlank() && item.recipientOwnerId.length <= 256)
        require(item.ciphertext.startsWith("v1.") && item.ciphertext.length <= MAX_CIPHERTEXT_CHARS) {
            "Text outbox item requires a bounded encrypted envelope"
        }
        operation(item)
    }

    private fun commit(next: List<QaOutboxItem>) {
        items.clear()
        items += next
    }

    companion object {
        const val MAX_ITEMS = 1024
        const val MAX_FILE_BYTES = 32L * 1024 * 1024
        const val MAX_CIPHERTEXT_CHARS = 12 * 1024

        fun defaultPath(): Path {
            val localAppData = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
                ?: error("LOCALAPPDATA is unavailable")
            return Path.of(localAppData, "TalviRa", "outbox.v1.json")
        }
    }
}
