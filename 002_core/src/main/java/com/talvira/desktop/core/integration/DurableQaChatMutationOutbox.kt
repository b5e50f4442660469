/*
 * Keeps an ordered queue of chat edit and delete commands in memory and mirrors it to a JSON file,
 * so queued mutations survive restarts. The file is read once at construction, and every loaded
 * command is checked again before use. Each change first builds a candidate list, writes it
 * through the persistence object, and only then replaces the in-memory list, so a failed write
 * leaves memory unchanged. All public operations synchronize on the instance.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable, bounded outbox of chat mutation commands. Each persisted command carries its
 * V3 operation kind and request digest, which are verified against the command on load.
 */
class DurableQaChatMutationOutbox private constructor(
    private val path: Path,
    private val maxItems: Int,
    private val storageBinding: DesktopStorageBinding?,
    private val persistence: QaChatMutationPersistence,
) {
    /**
     * Runs before the init block, so the checks there see the commands loaded from disk.
     */
    private val items: MutableList<QaChatMutationCommand> = load().toMutableList()

    constructor(path: Path = defaultPath(), maxItems: Int = MAX_ITEMS, storageBinding: DesktopStorageBinding? = null) :
        this(path, maxItems, storageBinding, AtomicQaChatMutationPersistence(path))

    /**
     * Lets a caller supply the replace function directly, wrapped in QaChatMutationPersistence,
     * instead of writing through AtomicQaChatMutationPersistence.
     */
    internal constructor(
        path: Path,
        maxItems: Int,
        storageBinding: DesktopStorageBinding?,
        replacePersisted: (String?) -> Unit,
    ) : this(
        path = path,
        maxItems = maxItems,
        storageBinding = storageBinding,
        persistence = QaChatMutationPersistence(replacePersisted),
    )

    init {
        require(maxItems > 0)
        // An oversized stored file fails construction rather than being truncated.
        require(items.size <= maxItems) { "Stored chat mutation outbox exceeds its bounded capacity" }
        items.forEach(::validate)
    }

    @Synchronized
    fun enqueue(command: QaChatMutationCommand) {
        validate(command)
        // Makes enqueue idempotent. Re-sending an equal command with the same operation ID is a
        // no-op, and a different payload under that ID is rejected.
        val existing = items.firstOrNull { it.operationId == command.operationId }
        if (existing != null) {
            require(existing == command) { "Chat mutation operation ID conflicts with another payload" }
            return
        }
        // Checked after the duplicate lookup, so with 1024 of 1024 slots used, re-enqueueing an
        // already queued command still returns quietly.
        check(items.size < maxItems) { "Chat mutation outbox capacity reached; existing commands were retained" }
        val next = items + command
        // Writing before committing keeps memory and file in step if the write throws.
        persistCandidate(next)
        commit(next)
    }

    @Synchronized fun firstOrNull(): QaChatMutationCommand? = items.firstOrNull()
    @Synchronized fun snapshot(): List<QaChatMutationCommand> = items.toList()

    @Synchronized
    fun remove(operationId: String) {
        val next = items.filterNot { it.operationId == operationId }
        // An unknown ID triggers no write.
        if (next.size == items.size) return
        persistCandidate(next)
        commit(next)
    }

    @Synchronized
    fun clear() {
        // Skips the write only when both memory and disk are empty. A leftover file is still
        // replaced even when memory is empty.
        if (items.isEmpty() && !Files.exists(path)) return
        persistCandidate(emptyList())
        commit(emptyList())
    }

    private fun load(): List<QaChatMutationCommand> {
        // A missing file means an empty outbox.
        if (!Files.exists(path)) return emptyList()
        require(Files.isRegularFile(path)) { "Chat mutation outbox path is not a regular file" }
        require(Files.size(path) <= MAX_FILE_BYTES) { "Stored chat mutation outbox exceeds its byte bound" }
        return try {
            val root = JSONObject(Files.readString(path, Charsets.UTF_8))
            DesktopStorageBindingJson.requireExpected(root, storageBinding)
            val array = root.getJSONArray("items")
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val command = QaChatMutationCommand(
                        operationId = item.getString("operation_id"),
                        action = QaChatMutationAction.valueOf(item.getString("action")),
                        messageId = item.getString("message_id"),
                        expectedUpdatedAt = item.getString("expected_updated_at"),
                        ciphertext = if (item.isNull("ciphertext")) null else item.getString("ciphertext"),
                    )
                    // The identity is recomputed from the stored fields, and requirePersisted
                    // compares it with the saved kind, operation ID and digest. An entry whose
                    // fields no longer match its digest fails the load.
                    val identity = operation(command)
                    QaProtocolV3Mutation.requirePersisted(
                        item.getString("operation_kind"),
                        item.getString("operation_id"),
                        item.getString("request_digest_sha256"),
                        identity,
                    )
                    add(command)
                }
            }
        } catch (error: Exception) {
            // Any parse, binding or mismatch error reaches callers as a single
            // IllegalStateException, which aborts construction.
            throw IllegalStateException("Durable chat mutation outbox is invalid", error)
        }
    }

    private fun persistCandidate(next: List<QaChatMutationCommand>) {
        // An empty queue is written as null rather than as an empty items array.
        if (next.isEmpty()) {
            persistence.replace(null)
            return
        }
        val root = DesktopStorageBindingJson.put(JSONObject(), storageBinding).put(
            "items",
            JSONArray(
                next.map { command ->
                    val identity = operation(command)
                    JSONObject()
                        .put("action", command.action.name)
                        .put("ciphertext", command.ciphertext)
                        .put("expected_updated_at", command.expectedUpdatedAt)
                        .put("message_id", command.messageId)
                        .put("operation_id", command.operationId)
                        .put("operation_kind", identity.kind)
                        .put("request_digest_sha256", identity.digestSha256)
                },
            ),
        )
        val serialized = root.toString()
        val payload = serialized.toByteArray(Charsets.UTF_8)
        // Applies the same byte bound that load enforces, so anything written can be read back.
        // For example, 1024 edits of 12,288 ASCII characters each come to about 12 MiB, well under
        // 32 MiB.
        require(payload.size <= MAX_FILE_BYTES)
        persistence.replace(serialized)
    }

    /**
     * Edit identities need a ciphertext, and requireNotNull throws if it is absent. Delete
     * identities ignore the ciphertext.
     */
    internal fun operation(command: QaChatMutationCommand): QaV3OperationIdentity =
        when (command.action) {
            QaChatMutationAction.Edit -> QaProtocolV3Mutation.chatEdit(
                operationId = command.operationId,
                messageId = command.messageId,
                ciphertext = requireNotNull(command.ciphertext),
                expectedUpdatedAt = command.expectedUpdatedAt,
            )
            QaChatMutationAction.Delete -> QaProtocolV3Mutation.chatDelete(command.operationId, command.messageId, command.expectedUpdatedAt)
        }

    private fun validate(command: QaChatMutationCommand) {
        // Message IDs must be 1 to 256 characters from the listed set.
        require(command.messageId.matches(Regex("^[A-Za-z0-9._:-]{1,256}$")))
        QaProtocolV3Mutation.validateExpectedUpdatedAt(command.expectedUpdatedAt)
        when (command.action) {
            QaChatMutationAction.Edit ->
                require(command.ciphertext?.startsWith("v1.") == true && command.ciphertext.length <= MAX_CIPHERTEXT_CHARS) {
                    "Edit command requires a bounded encrypted envelope"
                }
            QaChatMutationAction.Delete -> require(command.ciphertext == null) { "Delete command cannot contain ciphertext" }
        }
        // The identity is built only so that any failure while deriving it rejects the command.
        // The result is discarded.
        operation(command)
    }

    private fun commit(next: List<QaChatMutationCommand>) {
        // Mutates the existing list in place because the items field is a val.
        items.clear()
        items += next
    }

    companion object {
        const val MAX_ITEMS = 1024
        const val MAX_FILE_BYTES = 32L * 1024 * 1024
        const val MAX_CIPHERTEXT_CHARS = 12 * 1024

        fun defaultPath(): Path {
            // A missing or blank LOCALAPPDATA makes error throw an IllegalStateException.
            val localAppData = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
                ?: error("LOCALAPPDATA is unavailable")
            return Path.of(localAppData, "TalviRa", "chat-mutations.v1.json")
        }
    }
}
