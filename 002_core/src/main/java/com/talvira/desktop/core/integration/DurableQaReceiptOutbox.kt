package com.talvira.desktop.core.integration

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable, bounded outbox of receipt intents with one lane per receipt state. A Protocol-3 batch
 * is persisted once prepared, so its operation ID stays the same across retries and restarts.
 */
class DurableQaReceiptOutbox internal constructor(
    private val path: Path,
    private val maxItems: Int,
    private val storageBinding: DesktopStorageBinding?,
    private val replacePersisted: (String?) -> Unit,
) {
    private val intents = mutableListOf<QaReceiptIntent>()
    private val batches = mutableListOf<QaReceiptBatch>()

    constructor(path: Path = defaultPath(), maxItems: Int = MAX_ITEMS, storageBinding: DesktopStorageBinding? = null) :
        this(path, maxItems, storageBinding, AtomicQaOutboxPersistence(path)::replace)

    init {
        require(maxItems > 0)
        load()
        require(intents.size <= maxItems) { "Stored receipt outbox exceeds its bounded capacity" }
    }

    /** Queues one receipt; an intent already queued for the same message and state is a no-op. */
    @Synchronized
    fun enqueue(messageId: String, state: QaReceiptState) {
        val intent = QaReceiptIntent(validateMessageId(messageId), state)
        if (intent in intents) return
        check(intents.size < maxItems) { "Receipt outbox capacity reached; existing receipts were retained" }
        val next = intents + intent
        persistCandidate(next, batches)
        commit(next, batches)
    }

    /** Returns the prepared batch of this lane, preparing one from its oldest intents if needed. */
    @Synchronized
    internal fun prepareBatch(state: QaReceiptState): QaReceiptBatch? {
        batches.firstOrNull { it.state == state }?.let { return it }
        val lane = intents.filter { it.state == state }.take(MAX_BATCH)
        if (lane.isEmpty()) return null
        val operationId = "desktop-receipts-${UUID.randomUUID()}"
        val batch = QaReceiptBatch(
            operationId = operationId,
            state = state,
            intents = lane,
            digestSha256 = QaProtocolV3Mutation.receipts(operationId, state, lane.map { it.messageId }).digestSha256,
        )
        val nextBatches = batches + batch
        persistCandidate(intents, nextBatches)
        commit(intents, nextBatches)
        return batch
    }

    /** Removes a batch the server accepted, together with its intents. */
    @Synchronized
    internal fun removeBatch(batch: QaReceiptBatch) {
        val nextBatches = batches.filterNot { it.operationId == batch.operationId }
        val next = intents.filterNot { it in batch.intents }
        if (nextBatches.size == batches.size && next.size == intents.size) return
        persistCandidate(next, nextBatches)
        commit(next, nextBatches)
    }

    /** Legacy Protocol-2 lane: the oldest intents of this state, at most 200. */
    @Synchronized
    internal fun batch(state: QaReceiptState): List<QaReceiptIntent> =
        intents.filter { it.state == state }.take(MAX_BATCH)

    @Synchronized
    internal fun remove(batch: List<QaReceiptIntent>) {
        val next = intents.filterNot { it in batch }
        if (next.size == intents.size) return
        persistCandidate(next, batches)
        commit(next, batches)
    }

    @Synchronized internal fun snapshot(): List<QaReceiptIntent> = intents.toList()

    @Synchronized
    fun clear() {
        if (intents.isEmpty() && batches.isEmpty() && !Files.exists(path)) return
        persistCandidate(emptyList(), emptyList())
        commit(emptyList(), emptyList())
    }

    private fun load() {
        if (!Files.exists(path)) return
        require(Files.isRegularFile(path)) { "Receipt outbox path is not a regular file" }
        require(Files.size(path) <= MAX_FILE_BYTES) { "Stored receipt outbox exceeds its byte bound" }
        try {
            val root = JSONObject(Files.readString(path, Charsets.UTF_8))
            DesktopStorageBindingJson.requireExpected(root, storageBinding)
            val storedIntents = root.getJSONArray("intents")
            val loadedIntents = List(storedIntents.length()) { index ->
                val value = storedIntents.getJSONObject(index)
                QaReceiptIntent(
                    validateMessageId(value.getString("message_id")),
                    QaReceiptState.valueOf(value.getString("state")),
                )
            }
            val storedBatches = root.getJSONArray("batches")
            val loadedBatches = List(storedBatches.length()) { index ->
                val value = storedBatches.getJSONObject(index)
                val state = QaReceiptState.valueOf(value.getString("state"))
                val ids = value.getJSONArray("message_ids")
                val batchIntents = List(ids.length()) { QaReceiptIntent(ids.getString(it), state) }
                require(loadedIntents.containsAll(batchIntents)) { "Receipt batch refers to unknown intents" }
                val identity = QaProtocolV3Mutation.receipts(
                    value.getString("operation_id"),
                    state,
                    batchIntents.map { it.messageId },
                )
                QaProtocolV3Mutation.requirePersisted(
                    value.getString("operation_kind"),
                    value.getString("operation_id"),
                    value.getString("request_digest_sha256"),
                    identity,
                )
                QaReceiptBatch(identity.operationId, state, batchIntents, identity.digestSha256)
            }
            require(loadedBatches.map { it.state }.toSet().size == loadedBatches.size) {
                "Receipt outbox holds two batches for one lane"
            }
            commit(loadedIntents, loadedBatches)
        } catch (error: Exception) {
            throw IllegalStateException("Durable receipt outbox is invalid", error)
        }
    }

    private fun persistCandidate(nextIntents: List<QaReceiptIntent>, nextBatches: List<QaReceiptBatch>) {
        if (nextIntents.isEmpty() && nextBatches.isEmpty()) {
            replacePersisted(null)
            return
        }
        val root = DesktopStorageBindingJson.put(JSONObject(), storageBinding)
            .put(
                "intents",
                JSONArray(
                    nextIntents.map { intent ->
                        JSONObject().put("message_id", intent.messageId).put("state", intent.state.name)
                    },
                ),
            )
            .put(
                "batches",
                JSONArray(
                    nextBatches.map { batch ->
                        JSONObject()
                            .put("state", batch.state.name)
                            .put("message_ids", JSONArray(batch.intents.map { it.messageId }))
                            .put("operation_kind", QaProtocolV3Mutation.RECEIPTS_UPDATE)
                            .put("operation_id", batch.operationId)
                            .put("request_digest_sha256", batch.digestSha256)
                    },
                ),
            )
        val serialized = root.toString()
        require(serialized.toByteArray(Charsets.UTF_8).size <= MAX_FILE_BYTES)
        replacePersisted(serialized)
    }

    private fun validateMessageId(messageId: String): String {
        require(messageId.matches(Regex("^[A-Za-z0-9._:-]{1,256}$"))) { "Receipt message ID is invalid" }
        return messageId
    }

    private fun commit(nextIntents: List<QaReceiptIntent>, nextBatches: List<QaReceiptBatch>) {
        intents.clear()
        intents += nextIntents
        batches.clear()
        batches += nextBatches
    }

    companion object {
        const val MAX_ITEMS = 10_000
        const val MAX_BATCH = 200
        const val MAX_FILE_BYTES = 8L * 1024 * 1024

        fun defaultPath(): Path {
            val localAppData = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
                ?: error("LOCALAPPDATA is unavailable")
            return Path.of(localAppData, "TalviRa", "receipts.v1.json")
        }
    }
}
