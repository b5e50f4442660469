/*
 * Keeps a bounded, ordered list of encrypted media commands and saves it to a JSON file through a
 * persistence object before any in-memory change. Each mutating method builds a candidate list,
 * writes it with persistCandidate, and only then swaps it into items with commit, so a failed
 * write leaves memory unchanged. Construction loads and validates the file, and rewrites an older
 * bare-array file in the current object format. For each item the saved JSON includes the upload
 * and link operation identities, and loading recomputes them and compares. markUploaded records
 * the server media ID, which makes the link operation computable.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONArray
import org.json.JSONObject

/** Crash-safe, bounded outbox of encrypted media commands. */
class DurableQaMediaOutbox private constructor(
    private val path: Path,
    private val maxItems: Int,
    private val storageBinding: DesktopStorageBinding?,
    private val persistence: QaMediaOutboxPersistence,
) {
  /**
   * Public entry point; the default persistence writes to the same path that load reads from.
   */
  constructor(
      path: Path = defaultPath(),
      maxItems: Int = MAX_ITEMS,
      storageBinding: DesktopStorageBinding? = null,
  ) : this(path, maxItems, storageBinding, AtomicFileQaMediaOutboxPersistence(path))

  /**
   * Lets a caller capture writes instead of touching disk; the callback receives the JSON text, or
   * null when the list becomes empty.
   */
  internal constructor(
      path: Path,
      maxItems: Int,
      storageBinding: DesktopStorageBinding?,
      replacePersisted: (String?) -> Unit,
  ) : this(path, maxItems, storageBinding, QaMediaOutboxPersistence(replacePersisted))

  /**
   * Property initializers and init run in declaration order, so load has finished and items is
   * filled before the checks in init run.
   */
  private val loaded = load()
  private val items = loaded.items.toMutableList()

  init {
    require(maxItems > 0) { "Media outbox capacity must be positive" }
    // An oversized stored list fails construction rather than being truncated.
    require(items.size <= maxItems) { "Stored media outbox exceeds its bounded capacity" }
    // Legacy items skip the persisted-operation checks during parsing, so this is their only
    // validation.
    items.forEach(::validate)
    // Legacy array files are rewritten in the current object format.
    if (loaded.legacy && Files.isRegularFile(path)) {
      // Only a regular file is rewritten; with an unbound outbox, a non-regular path loads as
      // empty and is left alone.
      persistCandidate(items)
    }
  }

  @Synchronized
  fun enqueue(item: QaMediaOutboxItem) {
    validate(item)
    // A repeated id is a silent no-op that keeps the first entry and writes nothing.
    if (items.any { it.id == item.id }) return
    // Because the duplicate check comes first, re-enqueueing a known id at 32 of 32 items returns
    // quietly, while a new id throws IllegalStateException.
    check(items.size < maxItems) { "Media outbox capacity reached; existing commands were retained" }
    val candidate = items + item
    persistCandidate(candidate)
    commit(candidate)
  }

  @Synchronized fun firstOrNull(): QaMediaOutboxItem? = items.firstOrNull()

  @Synchronized
  fun markUploaded(id: String, mediaId: String): QaMediaOutboxItem {
    require(Regex("^[A-Za-z0-9._:-]{1,256}$").matches(mediaId)) {
      "Uploaded media ID is invalid"
    }
    val index = items.indexOfFirst { it.id == id }
    require(index >= 0) { "Media command is unavailable" }
    val current = items[index]
    // Repeating the same mediaId rewrites an identical value, and a different one is rejected.
    current.uploadedMediaId?.let {
      require(it == mediaId) { "Media replay returned another entity" }
    }
    val updated = current.copy(uploadedMediaId = mediaId)
    // Now that uploadedMediaId is set, validation also builds the link operation from it.
    validate(updated)
    val candidate = items.toMutableList().also { it[index] = updated }
    persistCandidate(candidate)
    commit(candidate)
    return updated
  }

  @Synchronized
  fun remove(id: String) {
    val candidate = items.filterNot { it.id == id }
    // An unknown id changes nothing and causes no write.
    if (candidate.size == items.size) return
    persistCandidate(candidate)
    commit(candidate)
  }

  @Synchronized fun snapshot(): List<QaMediaOutboxItem> = items.toList()

  @Synchronized
  fun clear() {
    // This skips the write only when the list is empty and no file exists, so an empty list still
    // calls replace(null) while a file remains.
    if (items.isEmpty() && !Files.exists(path)) return
    val candidate = emptyList<QaMediaOutboxItem>()
    persistCandidate(candidate)
    commit(candidate)
  }

  /**
   * Its kind, operation ID and digest are what persistCandidate saves and parseItems checks on
   * load.
   */
  internal fun uploadOperation(item: QaMediaOutboxItem): QaV3OperationIdentity =
      QaProtocolV3Mutation.mediaCreate(item.mediaIdempotencyKey, item.recipientOwnerId,
          item.mimeType, item.durationSeconds, item.encryptedPayload)

  internal fun linkOperation(item: QaMediaOutboxItem, mediaId: String): QaV3OperationIdentity =
      QaProtocolV3Mutation.chatCreate(item.messageIdempotencyKey, item.messageCiphertext,
          item.recipientOwnerId, mediaId)

  private fun validate(item: QaMediaOutboxItem) {
    require(item.messageCiphertext.startsWith("v1.") &&
        item.messageCiphertext.length <= MAX_MESSAGE_CIPHERTEXT_CHARS)
    require(item.encryptedPayload.length in 1..MAX_ENCRYPTED_PAYLOAD_CHARS)
    require(listOf(item.id, item.recipientOwnerId, item.mimeType, item.mediaIdempotencyKey,
        item.messageIdempotencyKey).all { it.isNotBlank() && it.length <= 256 })
    // The result is discarded; building the operation acts as a check, and any exception from it
    // rejects the item.
    uploadOperation(item)
    QaProtocolV3Mutation.validateOperationId(item.messageIdempotencyKey)
    item.uploadedMediaId?.let { linkOperation(item, it) }
  }

  private fun load(): Loaded {
    if (!Files.exists(path)) return Loaded(emptyList(), legacy = false)
    // A bound outbox refuses a non-regular path, and an unbound one treats it as empty.
    if (!Files.isRegularFile(path)) {
      if (storageBinding != null) throw IllegalArgumentException(
          "Bound media outbox path is not a regular file",
      )
      return Loaded(emptyList(), legacy = false)
    }
    // This check sits outside the try, so it surfaces as IllegalArgumentException rather than
    // being wrapped.
    require(Files.size(path) <= MAX_FILE_BYTES) {
      "Stored media outbox file exceeds its byte bound"
    }
    return try {
      val raw = Files.readString(path, Charsets.UTF_8)
      // A leading bracket marks the legacy bare-array format, which is refused when a storage
      // binding is present.
      if (raw.trimStart().startsWith("[")) {
        require(storageBinding == null) { "Legacy media outbox cannot enter a bound network channel" }
        Loaded(parseItems(JSONArray(raw), validatePersisted = false), legacy = true)
      } else {
        val root = JSONObject(raw)
        DesktopStorageBindingJson.requireExpected(root, storageBinding)
        Loaded(parseItems(root.getJSONArray("items"), validatePersisted = true), legacy = false)
      }
    } catch (error: Exception) {
      throw IllegalStateException("Durable media outbox is invalid", error)
    }
  }

  private fun parseItems(array: JSONArray, validatePersisted: Boolean): List<QaMediaOutboxItem> =
      buildList(array.length()) {
        repeat(array.length()) { index ->
          val value = array.getJSONObject(index)
          val item = QaMediaOutboxItem(
              id = value.getString("id"),
              recipientOwnerId = value.getString("recipient_owner_id"),
              mimeType = value.getString("mime_type"),
              durationSeconds = if (value.isNull("duration_seconds")) null else
                value.getInt("duration_seconds"),
              encryptedPayload = value.getString("encrypted_payload"),
              messageCiphertext = value.getString("message_ciphertext"),
              mediaIdempotencyKey = value.getString("media_idempotency_key"),
              messageIdempotencyKey = value.getString("message_idempotency_key"),
              uploadedMediaId = value.optNullable("uploaded_media_id"),
          )
          // Only the object format stores operation identities, so legacy arrays skip these
          // comparisons.
          if (validatePersisted) {
            val create = uploadOperation(item)
            QaProtocolV3Mutation.requirePersisted(
                value.getString("upload_operation_kind"),
                value.getString("upload_operation_id"),
                value.getString("upload_request_digest_sha256"),
                create,
            )
            // The link identity is fixed even before upload: the kind is constant and the ID
            // equals messageIdempotencyKey.
            require(value.getString("link_operation_kind") == "chat.message.create" &&
                value.getString("link_operation_id") == item.messageIdempotencyKey)
            // The link digest depends on the media ID, so it is checked only once an upload is
            // recorded.
            item.uploadedMediaId?.let { mediaId ->
              QaProtocolV3Mutation.requirePersisted(value.getString("link_operation_kind"),
                  value.getString("link_operation_id"),
                  value.getString("link_request_digest_sha256"), linkOperation(item, mediaId))
            }
          }
          add(item)
        }
      }

  private fun persistCandidate(candidate: List<QaMediaOutboxItem>) {
    // An empty list is signalled with null instead of an empty items array.
    if (candidate.isEmpty()) {
      persistence.replace(null)
      return
    }
    persistence.replace(DesktopStorageBindingJson.put(JSONObject(), storageBinding).put(
        "items", JSONArray(candidate.map { item ->
          val create = uploadOperation(item)
          JSONObject()
              .put("id", item.id)
              .put("recipient_owner_id", item.recipientOwnerId)
              .put("mime_type", item.mimeType)
              .put("duration_seconds", item.durationSeconds)
              .put("encrypted_payload", item.encryptedPayload)
              .put("message_ciphertext", item.messageCiphertext)
              .put("media_idempotency_key", item.mediaIdempotencyKey)
              .put("message_idempotency_key", item.messageIdempotencyKey)
              .put("uploaded_media_id", item.uploadedMediaId)
              .put("upload_operation_kind", create.kind)
              .put("upload_operation_id", create.operationId)
              .put("upload_request_digest_sha256", create.digestSha256)
              .put("link_operation_kind", "chat.message.create")
              .put("link_operation_id", item.messageIdempotencyKey)
              .put("link_request_digest_sha256", item.uploadedMediaId?.let { mediaId ->
                linkOperation(item, mediaId).digestSha256
              })
        }),
    ).toString())
  }

  private fun commit(candidate: List<QaMediaOutboxItem>) {
    items.clear()
    items.addAll(candidate)
  }

  /**
   * A blank stored string is also read as null, so an empty uploaded_media_id counts as not
   * uploaded.
   */
  private fun JSONObject.optNullable(name: String): String? =
      if (!has(name) || isNull(name)) null else getString(name).ifBlank { null }

  private data class Loaded(val items: List<QaMediaOutboxItem>, val legacy: Boolean)

  companion object {
    const val MAX_ITEMS = 32
    const val MAX_FILE_BYTES = 640L * 1024L * 1024L
    const val MAX_ENCRYPTED_PAYLOAD_CHARS = 16 * 1024 * 1024
    const val MAX_MESSAGE_CIPHERTEXT_CHARS = 64 * 1024

    /**
     * Fails immediately when LOCALAPPDATA is unset or blank instead of falling back to another
     * directory.
     */
    fun defaultPath(): Path = Path.of(
        System.getenv("LOCALAPPDATA")
            ?.takeIf(String::isNotBlank)
            ?: error("LOCALAPPDATA is unavailable"),
        "TalviRa",
        "media-outbox.v1.json",
    )
  }
}
