/*
 * Stores a protocol-3 read model in a local SQLite database. Each entity payload goes through the
 * DataProtector before it is written and after it is read. A full snapshot is committed to staging
 * tables first, then copied into the live tables in a second transaction. A delta page changes the
 * live tables in one transaction and is then merged into the in-memory model. Every operation
 * opens its own connection, and the public methods are synchronized on the instance and share
 * cachedReadModel, which load reuses only while the stored cursor still matches it.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DataProtector
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.sql.Connection
import java.sql.DriverManager

/**
 * The optional storageBinding ties the file to one channel. The failpoint callback receives a
 * named stage at fixed points between and before commits. Its default does nothing; anything it
 * throws aborts the operation at that stage, and a throw inside a transaction also rolls that
 * transaction back.
 */
class DurableQaV3ReadModel(
    private val path: Path = defaultPath(),
    private val protector: DataProtector = DataProtector.platformDefault(),
    private val storageBinding: DesktopStorageBinding? = null,
    private val failpoint: (QaV3StoreFailpoint) -> Unit = {},
) {
    // Volatile so the value written under the lock is visible to other threads. Every write path
    // either sets it to the freshly committed model or clears it to null.
    @Volatile private var cachedReadModel: QaV3ReadModel? = null
    // Lazy, so the paged store is built only on the first paged-snapshot call. It gets the same
    // file, protector, binding and failpoint as this instance.
    private val pagedSnapshotStore by lazy {
        DurableQaV3PagedSnapshotStore(path, protector, storageBinding, failpoint)
    }

    // Runs during construction, so a constructed instance always has a schema at the expected
    // user_version, or construction has thrown QaV3ReadModelStorageException.
    init {
        initialize()
    }

    // withConnection is inline, so the `return null` below returns from load itself once the `use`
    // blocks have closed the result set, statement and connection. No metadata row means no
    // snapshot has been stored yet.
    @Synchronized
    fun load(): QaV3ReadModel? = withConnection { connection ->
        val metadata = connection.prepareStatement("SELECT owner_id, revision, target_revision, continuation, unread_chat_count FROM v3_metadata WHERE singleton = 1").use { statement ->
            statement.executeQuery().use { rows ->
                if (!rows.next()) return null
                // getLong yields 0 for SQL NULL, so wasNull is checked right after it to turn a
                // NULL target_revision into null rather than 0.
                Metadata(
                    rows.getString("owner_id"),
                    rows.getLong("revision"),
                    rows.getLong("target_revision").takeIf { !rows.wasNull() },
                    rows.getString("continuation"),
                    rows.getInt("unread_chat_count"),
                )
            }
        }
        // Rejects rows that are outside the table CHECK ranges, for example a revision of -1.
        require(metadata.revision >= 0 && metadata.unreadChatCount >= 0) { "Durable read model metadata is invalid" }
        // target_revision and continuation must both be set or both be null. Revision 10 with
        // target 15 and a continuation is valid; a target without a continuation fails.
        require((metadata.targetRevision == null) == (metadata.continuation == null)) {
            "Durable paging metadata is incomplete"
        }
        // The paging horizon must lie ahead of the committed revision. With revision 10, a target
        // of 10 fails and a target of 11 passes.
        metadata.targetRevision?.let { require(it > metadata.revision) { "Durable paging target is invalid" } }
        // Kotlin's toByteArray uses UTF-8, so the limit counts encoded bytes, not characters. An
        // empty continuation also fails.
        metadata.continuation?.let { require(it.toByteArray().size in 1..4096) { "Durable continuation exceeds its bound" } }
        // Reuse the cached model while the persisted cursor still matches it.
        cachedReadModel?.let {
            // The match covers only the cursor fields. A hit skips reading and decrypting every
            // entity row.
            if (
                it.ownerId == metadata.ownerId &&
                it.revision == metadata.revision &&
                it.pendingTargetRevision == metadata.targetRevision &&
                it.continuation == metadata.continuation &&
                it.unreadChatCount == metadata.unreadChatCount
            ) return it
        }
        // Built as section to id to payload. The ORDER BY on the query means each inner map fills
        // in sorted id order.
        val entities = linkedMapOf<String, MutableMap<String, String>>()
        // LIVE_TABLE is a constant, so interpolating it into the SQL does not depend on input.
        connection.prepareStatement("SELECT section, entity_id, protected_payload FROM $LIVE_TABLE ORDER BY section, entity_id").use { statement ->
            statement.executeQuery().use { rows ->
                while (rows.next()) {
                    val section = rows.getString("section")
                    // A row whose section is not one of the five known names fails the whole load
                    // instead of being skipped.
                    require(section in ALL_SECTIONS) { "Durable read model contains an unknown section" }
                    val id = rows.getString("entity_id")
                    // decodePayload also zero-fills the ciphertext array returned by getBytes.
                    val payload = decodePayload(rows.getBytes("protected_payload"))
                    // The org.json constructor throws on text that is not a JSON object, so this
                    // line mainly checks that the decrypted payload parses.
                    require(JSONObject(payload).toString().isNotBlank()) { "Durable read model payload is invalid" }
                    // put returns the previous value. A non-null result means the same section and
                    // id were read twice.
                    require(entities.getOrPut(section) { linkedMapOf() }.put(id, payload) == null) {
                        "Durable read model entity is duplicated"
                    }
                }
            }
        }
        // The current device is stored as a single row under a fixed section and id. Without it
        // the model cannot be built.
        val currentPayload = entities[CURRENT_DEVICE_SECTION]?.get(CURRENT_DEVICE_ID)
            ?: throw QaV3ReadModelStorageException("Durable read model current device is missing")
        // getString throws if owner_id is absent from the device JSON. A device stored for another
        // owner is rejected as inconsistent.
        require(JSONObject(currentPayload).getString("owner_id") == metadata.ownerId) {
            "Durable read model device owner is inconsistent"
        }
        // Sections with no rows become empty maps. The new model replaces the cache, so the next
        // load can reuse it while the cursor is unchanged.
        QaV3ReadModel(
            metadata.ownerId,
            metadata.revision,
            metadata.targetRevision,
            metadata.continuation,
            currentPayload,
            entities[SIGNALS_SECTION].orEmpty().toMap(),
            entities[LOCATIONS_SECTION].orEmpty().toMap(),
            entities[CHAT_SECTION].orEmpty().toMap(),
            entities[CONTACTS_SECTION].orEmpty().toMap(),
            metadata.unreadChatCount,
        ).also { cachedReadModel = it }
    }

    // Runs in two transactions: staging commit, then swap. A crash between them leaves only
    // staging rows, and initialize deletes those on the next start.
    @Synchronized
    fun replaceFromSnapshot(snapshot: QaV3Snapshot): QaV3ReadModel {
        // Negative revisions would also be rejected later by the CHECK constraint on
        // v3_staging_metadata.
        require(snapshot.revision >= 0) { "Snapshot revision is invalid" }
        // Replacing is allowed when no model exists yet or when the stored owner equals the
        // snapshot owner. load is reentrant here because the lock is already held.
        requireExistingOwner(snapshot.ownerId)
        // Cleared before any write, so a failure part-way cannot leave a cache that describes the
        // old data.
        cachedReadModel = null
        // The snapshot is first committed to the staging tables, then swapped into the live tables.
        withConnection { connection ->
            connection.autoCommit = false
            // autoCommit was turned off above, so the deletes and inserts become visible only
            // together at commit.
            try {
                // Clears staging rows left by an earlier attempt; otherwise the plain INSERTs
                // below could collide on the primary key.
                connection.createStatement().use { statement ->
                    statement.executeUpdate("DELETE FROM $STAGING_TABLE")
                    statement.executeUpdate("DELETE FROM v3_staging_metadata")
                }
                // The staging metadata has no paging columns. A full snapshot always starts with
                // no pending target or continuation.
                connection.prepareStatement("INSERT INTO v3_staging_metadata(singleton, owner_id, revision, unread_chat_count) VALUES (1, ?, ?, ?)").use { statement ->
                    statement.setString(1, snapshot.ownerId)
                    statement.setLong(2, snapshot.revision)
                    statement.setInt(3, snapshot.unreadChatCount)
                    statement.executeUpdate()
                }
                // Only the staging table is written here. The live tables stay untouched until the
                // swap.
                insertEntity(connection, STAGING_TABLE, CURRENT_DEVICE_SECTION, CURRENT_DEVICE_ID, snapshot.currentDeviceJson)
                insertAll(connection, STAGING_TABLE, SIGNALS_SECTION, snapshot.signals)
                insertAll(connection, STAGING_TABLE, LOCATIONS_SECTION, snapshot.locations)
                insertAll(connection, STAGING_TABLE, CHAT_SECTION, snapshot.chatMessages)
                insertAll(connection, STAGING_TABLE, CONTACTS_SECTION, snapshot.contacts)
                // The count includes the current-device row. Exceeding the limit throws, and the
                // catch below rolls back the whole stage.
                require(entityCount(connection, STAGING_TABLE) <= 120_001) {
                    "Staged snapshot exceeds the provisional Desktop bound"
                }
                // After this commit the staged snapshot survives a crash, but the live tables
                // still hold the previous model.
                connection.commit()
            } catch (error: Exception) {
                // The rollback's own failure is swallowed so the original error is the one that
                // propagates.
                runCatching { connection.rollback() }
                throw error
            }
        }
        // Lets a caller stop between the staging commit and the swap, which leaves committed
        // staging rows and the old live data.
        failpoint(QaV3StoreFailpoint.AfterFullStageCommit)
        // All live-table and metadata changes below commit together, so a reader sees either the
        // old model or the new one.
        withTransaction { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate("DELETE FROM $LIVE_TABLE")
                // The payloads are already protected bytes, so they are copied without being
                // decrypted again.
                statement.executeUpdate("INSERT INTO $LIVE_TABLE(section, entity_id, protected_payload) SELECT section, entity_id, protected_payload FROM $STAGING_TABLE")
                statement.executeUpdate("DELETE FROM v3_metadata")
                // target_revision and continuation are written as NULL, matching load's rule that
                // both are null together.
                statement.executeUpdate("INSERT INTO v3_metadata(singleton, owner_id, revision, target_revision, continuation, unread_chat_count) SELECT singleton, owner_id, revision, NULL, NULL, unread_chat_count FROM v3_staging_metadata")
                statement.executeUpdate("DELETE FROM $STAGING_TABLE")
                statement.executeUpdate("DELETE FROM v3_staging_metadata")
            }
            // Runs inside the transaction, so a throw here rolls the swap back and leaves the
            // staging rows committed.
            failpoint(QaV3StoreFailpoint.BeforeFullSwapCommit)
        }
        // Runs after the swap has committed but before the cache is set. A throw here leaves
        // cachedReadModel null, and the next load rebuilds it from disk.
        failpoint(QaV3StoreFailpoint.AfterFullSwapCommit)
        // Built from the snapshot in memory rather than re-read from the database. Paging fields
        // are null, matching the metadata just written.
        return QaV3ReadModel(
            snapshot.ownerId,
            snapshot.revision,
            null,
            null,
            snapshot.currentDeviceJson,
            snapshot.signals.toMap(),
            snapshot.locations.toMap(),
            snapshot.chatMessages.toMap(),
            snapshot.contacts.toMap(),
            snapshot.unreadChatCount,
        ).also { cachedReadModel = it }
    }

    // Mutates the live tables in place and advances the cursor from baseRevision to
    // pageEndRevision in one transaction.
    @Synchronized
    fun applyDeltaPage(page: QaV3DeltaPage): QaV3ReadModel {
        // A page that asks for a reset must be handled through a snapshot, not applied here.
        require(!page.resetRequired) { "A reset page cannot mutate the durable read model" }
        // Gives the in-memory base that mergeCommittedV3Delta updates after the commit. It may be
        // the cached model.
        val before = load() ?: throw IllegalArgumentException("Durable read model is missing")
        // Any failure, including one after the commit, clears the cache in the catch below, so the
        // next load reads from disk.
        return try {
            // Exceptions from require inside this block, IllegalArgumentException included, are
            // wrapped by withTransaction in QaV3ReadModelStorageException.
            withTransaction { connection ->
                val metadata = requireMetadata(connection)
                require(metadata.ownerId == page.ownerId) { "Delta owner does not match the durable read model" }
                // Pages must be applied in order. A page based on revision 12 is refused while the
                // stored revision is 10.
                require(metadata.revision == page.baseRevision) { "Delta base does not match the committed cursor" }
                // When no horizon is stored, any page target is accepted. Once one is stored,
                // every following page must name the same target.
                metadata.targetRevision?.let {
                    require(it == page.targetRevision) { "Delta target does not match the persisted paging horizon" }
                }
                // Each section is applied on its own. A contacts event can also delete a location
                // row, and that deletion is part of the same transaction.
                applySection(connection, page.events, SIGNALS_SECTION, page.signals)
                applySection(connection, page.events, LOCATIONS_SECTION, page.locations)
                applySection(connection, page.events, CHAT_SECTION, page.chatMessages)
                applySection(connection, page.events, CONTACTS_SECTION, page.contacts)
                // Checked after the page is applied. An overflow throws before the commit, so the
                // page is rolled back.
                require(entityCount(connection, LIVE_TABLE) <= 120_001) {
                    "Durable read model exceeds the provisional Desktop bound"
                }
                // The WHERE clause picks the single metadata row. A zero update count means no
                // snapshot has been stored.
                connection.prepareStatement("UPDATE v3_metadata SET revision = ?, target_revision = ?, continuation = ?, unread_chat_count = ? WHERE singleton = 1").use { statement ->
                    statement.setLong(1, page.pageEndRevision)
                    // The target is stored only while a continuation exists. A page with target 20
                    // and no continuation stores NULL, which keeps target and continuation null
                    // together.
                    if (page.continuation == null) statement.setNull(2, java.sql.Types.BIGINT) else statement.setLong(2, page.targetRevision)
                    statement.setString(3, page.continuation)
                    statement.setInt(4, page.unreadChatCount)
                    // Fails the transaction if the metadata row disappeared.
                    require(statement.executeUpdate() == 1) { "Durable read model metadata is missing" }
                }
                // Runs before the commit, so a throw here rolls back every change made by this
                // page.
                failpoint(QaV3StoreFailpoint.BeforeDeltaCommit)
            }
            // The page is committed at this point. A throw here still reaches the catch and clears
            // the cache.
            failpoint(QaV3StoreFailpoint.AfterDeltaCommit)
            // Applies the same changes to the in-memory base instead of re-reading and decrypting
            // every row.
            mergeCommittedV3Delta(before, page).also { cachedReadModel = it }
        } catch (error: Throwable) {
            // Clearing guarantees a later load is rebuilt from whatever the database holds after
            // the failure.
            cachedReadModel = null
            throw error
        }
    }

    // Drops the stored paging horizon while keeping the committed revision and entities.
    @Synchronized
    fun clearExpiredContinuation(ownerId: String): QaV3ReadModel {
        // Also fails when no model has been stored yet.
        val before = load() ?: throw IllegalArgumentException("Durable read model is missing")
        withTransaction { connection ->
            val metadata = requireMetadata(connection)
            require(metadata.ownerId == ownerId) { "Continuation owner does not match the durable read model" }
            // The WHERE clause picks the single metadata row. The entity rows are left as they
            // are.
            connection.prepareStatement("UPDATE v3_metadata SET target_revision = NULL, continuation = NULL WHERE singleton = 1").use {
                require(it.executeUpdate() == 1)
            }
        }
        // The cache mirrors the committed update without reading the database again.
        return before.copy(pendingTargetRevision = null, continuation = null).also { cachedReadModel = it }
    }

    // Delegates to the paged store while holding this instance's lock.
    @Synchronized
    fun loadSnapshotStaging(): QaV3SnapshotStaging? = pagedSnapshotStore.loadStaging()

    // The lambda passed to the paged store clears the cache and reloads from disk, so any model it
    // returns reflects the committed rows.
    @Synchronized
    fun commitSnapshotPage(page: QaV3SnapshotPage, pageLimit: Int): QaV3ReadModel? =
        pagedSnapshotStore.commitPage(page, pageLimit) {
            // Forces load to ignore any cached model, even one whose cursor fields match.
            cachedReadModel = null
            load()
        }

    // As with commitSnapshotPage, the lambda reloads the model from disk, and requireNotNull turns
    // a missing model into IllegalArgumentException.
    @Synchronized
    fun finalizeSnapshotStaging(ownerId: String): QaV3ReadModel =
        pagedSnapshotStore.finalizeStaging(ownerId) {
            cachedReadModel = null
            requireNotNull(load())
        }

    // The lock is held so this cannot interleave with the other synchronized operations.
    @Synchronized
    fun discardSnapshotStaging(ownerId: String) = pagedSnapshotStore.discard(ownerId)

    // Runs SQLite's quick_check and returns the first result row. SQLite reports "ok" when it
    // finds no problem.
    @Synchronized
    fun quickCheck(): String = withConnection { connection ->
        connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA quick_check").use { rows ->
                rows.next()
                // Only the first row is read, so one message is returned even when several
                // problems are reported.
                rows.getString(1)
            }
        }
    }

    // Each operation closes its own connection, so no connection from this instance is held open
    // while the files are removed.
    @Synchronized
    fun delete() {
        cachedReadModel = null
        // Covers the database and the journal, WAL and shared-memory siblings. Files that do not
        // exist are skipped without error.
        listOf(
            path,
            path.resolveSibling("${path.fileName}-journal"),
            path.resolveSibling("${path.fileName}-wal"),
            path.resolveSibling("${path.fileName}-shm"),
        ).forEach(Files::deleteIfExists)
    }

    // Any failure other than QaV3ReadModelStorageException is wrapped in one. Construction
    // therefore fails with a single exception type.
    private fun initialize() {
        try {
            // A path with no parent directory cannot hold the database file.
            val parent = path.toAbsolutePath().parent
                ?: throw QaV3ReadModelStorageException("Durable read model directory is unavailable")
            Files.createDirectories(parent)
            // Loads the SQLite JDBC driver class so DriverManager can open sqlite URLs.
            Class.forName("org.sqlite.JDBC")
            // An empty or missing file is new and has nothing to validate. A non-empty file is
            // checked read-only before anything writes to it.
            if (Files.isRegularFile(path) && Files.size(path) > 0) validateExistingStorageMode()
            // This connection stays in autocommit mode, so each schema statement commits on its
            // own.
            withConnection { connection ->
                connection.createStatement().use { statement ->
                    statement.execute("PRAGMA journal_mode=DELETE")
                    statement.execute("PRAGMA synchronous=FULL")
                    statement.execute("PRAGMA secure_delete=ON")
                    statement.execute("PRAGMA foreign_keys=ON")
                    // Waits up to 5000 ms on a locked database before failing.
                    statement.execute("PRAGMA busy_timeout=5000")
                    val current = statement.executeQuery("PRAGMA user_version").use { rows ->
                        rows.next()
                        rows.getInt(1)
                    }
                    // A storage binding raises the schema version, so bound and unbound files are
                    // told apart by user_version.
                    val target = if (storageBinding == null) UNBOUND_SCHEMA_VERSION else BOUND_SCHEMA_VERSION
                    // Version 0 is a new file. A version above the target comes from a newer
                    // schema and is refused.
                    require(current in 0..target) { "Durable read model schema is newer than this client" }
                    // The binding table is created only for bound instances. An unbound file must
                    // not contain it, as validateExistingStorageMode checks.
                    if (storageBinding != null) {
                        statement.executeUpdate("CREATE TABLE IF NOT EXISTS desktop_storage_binding(singleton INTEGER PRIMARY KEY CHECK(singleton = 1), channel_id TEXT NOT NULL, binding_sha256 TEXT NOT NULL)")
                        // INSERT OR IGNORE keeps a binding already stored. requireStorageBinding
                        // below then rejects the file if the stored binding differs.
                        connection.prepareStatement("INSERT OR IGNORE INTO desktop_storage_binding(singleton, channel_id, binding_sha256) VALUES (1, ?, ?)").use { statementBinding ->
                            statementBinding.setString(1, storageBinding.channelId)
                            statementBinding.setString(2, storageBinding.bindingSha256)
                            statementBinding.executeUpdate()
                        }
                    }
                    // The CHECK constraints enforce the same singleton and non-negative rules that
                    // load checks with require.
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS v3_metadata(singleton INTEGER PRIMARY KEY CHECK(singleton = 1), owner_id TEXT NOT NULL, revision INTEGER NOT NULL CHECK(revision >= 0), target_revision INTEGER, continuation TEXT, unread_chat_count INTEGER NOT NULL CHECK(unread_chat_count >= 0))")
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS $LIVE_TABLE(section TEXT NOT NULL, entity_id TEXT NOT NULL, protected_payload BLOB NOT NULL, PRIMARY KEY(section, entity_id)) WITHOUT ROWID")
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS v3_staging_metadata(singleton INTEGER PRIMARY KEY CHECK(singleton = 1), owner_id TEXT NOT NULL, revision INTEGER NOT NULL CHECK(revision >= 0), unread_chat_count INTEGER NOT NULL CHECK(unread_chat_count >= 0))")
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS $STAGING_TABLE(section TEXT NOT NULL, entity_id TEXT NOT NULL, protected_payload BLOB NOT NULL, PRIMARY KEY(section, entity_id)) WITHOUT ROWID")
                    // Stamps the schema version after the tables exist. requireStorageBinding
                    // relies on it being BOUND_SCHEMA_VERSION.
                    statement.executeUpdate("PRAGMA user_version=$target")
                    // Checks the stored binding, whether it was just inserted or was already
                    // present, against the expected one.
                    if (storageBinding != null) requireStorageBinding(connection)
                    // Discards staging rows left by a replaceFromSnapshot that stopped after its
                    // staging commit.
                    statement.executeUpdate("DELETE FROM $STAGING_TABLE")
                    statement.executeUpdate("DELETE FROM v3_staging_metadata")
                }
            }
            // Runs after the file surely exists, so the permission change has a file to apply to.
            restrictToOwner(path)
        } catch (error: QaV3ReadModelStorageException) {
            throw error
        } catch (error: Exception) {
            throw QaV3ReadModelStorageException("Unable to initialize the durable protocol-3 read model", error)
        }
    }

    // Validates an existing file read-only, so a mismatched file is refused without creating
    // tables or changing its version.
    private fun validateExistingStorageMode() {
        val normalized = path.toAbsolutePath().normalize().toString().replace(File.separatorChar, '/')
        // Backslashes become forward slashes so the path forms a valid SQLite file URI. mode=ro
        // opens the file read-only.
        val readOnlyUrl = "jdbc:sqlite:file:$normalized?mode=ro"
        // This connection bypasses withConnection, so failures here propagate to initialize, which
        // wraps them.
        DriverManager.getConnection(readOnlyUrl).use { connection ->
            if (storageBinding != null) {
                requireStorageBinding(connection)
            } else {
                val version = connection.createStatement().use { statement ->
                    statement.executeQuery("PRAGMA user_version").use {
                        it.next()
                        it.getInt(1)
                    }
                }
                // An unbound instance accepts versions 0, 1 and 2. A file at version 3 was written
                // by a bound instance.
                require(version in 0..<BOUND_SCHEMA_VERSION) { "Durable read model is bound to another network channel" }
                // A bound table in an unbound file is refused even when the version number alone
                // would pass.
                val hasBinding = connection.prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'desktop_storage_binding'").use { statement ->
                    statement.executeQuery().use { rows -> rows.next() }
                }
                require(!hasBinding) { "Unbound durable read model contains an unexpected network binding" }
            }
        }
    }

    // Requires the caller to pass a non-null storageBinding. Without one, requireNotNull throws.
    private fun requireStorageBinding(connection: Connection) {
        val expected = requireNotNull(storageBinding)
        val version = connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA user_version").use {
                it.next()
                it.getInt(1)
            }
        }
        // Exact equality is required, so an unbound file at version 2 fails here when a binding is
        // expected.
        require(version == BOUND_SCHEMA_VERSION) { "Durable read model is not bound to the selected network channel" }
        // The table must hold exactly one row. A missing or second row fails.
        val actual = connection.prepareStatement("SELECT channel_id, binding_sha256 FROM desktop_storage_binding WHERE singleton = 1").use { statement ->
            statement.executeQuery().use { rows ->
                require(rows.next()) { "Durable read model storage binding is missing" }
                DesktopStorageBinding(rows.getString(1), rows.getString(2)).also {
                    // The singleton CHECK already allows only one row. This check makes the rule
                    // explicit when reading.
                    require(!rows.next()) { "Durable read model storage binding is duplicated" }
                }
            }
        }
        // Compared with equals, so both channel_id and binding_sha256 must match.
        require(actual == expected) { "Durable read model belongs to another network channel" }
    }

    // Owner check for a full replace. An empty store accepts any owner.
    private fun requireExistingOwner(ownerId: String) {
        // load may return the cached model.
        val current = load() ?: return
        if (current.ownerId != ownerId) {
            throw IllegalArgumentException("A different account owns the durable read model")
        }
    }

    // Applies one section of a delta page to the live table inside the caller's transaction.
    private fun applySection(
        connection: Connection,
        events: List<QaV3SyncEvent>,
        section: String,
        materialized: Map<String, String>,
    ) {
        // An entity with several events is handled once, using its final materialized payload.
        events.asSequence()
            .filter { it.section == section }
            .map { it.entityId }
            .distinct()
            .forEach { id ->
                val payload = materialized[id]
                // A missing "visible" field counts as visible. A contact payload of
                // {"visible":false} is treated like a removed contact.
                val hiddenContact = section == CONTACTS_SECTION && payload?.let { !JSONObject(it).optBoolean("visible", true) } == true
                // A null payload means the page removed the entity.
                if (payload == null || hiddenContact) {
                    connection.prepareStatement("DELETE FROM $LIVE_TABLE WHERE section = ? AND entity_id = ?").use { statement ->
                        statement.setString(1, section)
                        statement.setString(2, id)
                        statement.executeUpdate()
                    }
                    // A removed or hidden contact also drops its location.
                    if (section == CONTACTS_SECTION) connection.prepareStatement("DELETE FROM $LIVE_TABLE WHERE section = ? AND entity_id = ?").use { statement ->
                        statement.setString(1, LOCATIONS_SECTION)
                        statement.setString(2, id)
                        statement.executeUpdate()
                    }
                } else {
                    // Inserts a new id or replaces the stored payload of an existing one.
                    upsertEntity(connection, section, id, payload)
                }
            }
    }

    // Writes every entry of one section with plain INSERTs.
    private fun insertAll(connection: Connection, table: String, section: String, values: Map<String, String>) {
        // Sorting by id fixes the insert order regardless of the iteration order of the input map.
        values.toSortedMap().forEach { (id, payload) -> insertEntity(connection, table, section, id, payload) }
    }

    // Used only when staging a full snapshot, where the staging table starts empty. Plain INSERT
    // fails on a duplicate key.
    private fun insertEntity(connection: Connection, table: String, section: String, id: String, payload: String) {
        // The table name is interpolated into the SQL, so it is limited to the two known tables.
        require(table == LIVE_TABLE || table == STAGING_TABLE)
        val encrypted = encodePayload(payload)
        try {
            connection.prepareStatement("INSERT INTO $table(section, entity_id, protected_payload) VALUES (?, ?, ?)")
                .use { statement ->
                    statement.setString(1, section)
                    statement.setString(2, id)
                    statement.setBytes(3, encrypted)
                    statement.executeUpdate()
                }
        } finally {
            // The protected bytes are zero-filled after the write, even if the INSERT throws.
            encrypted.fill(0)
        }
    }

    // Always targets the live table. Delta pages can add new ids or overwrite existing ones.
    private fun upsertEntity(connection: Connection, section: String, id: String, payload: String) {
        val encrypted = encodePayload(payload)
        try {
            // ON CONFLICT on the primary key turns an existing row into an update of its protected
            // payload.
            connection.prepareStatement("""
            INSERT INTO $LIVE_TABLE(section, entity_id, protected_payload) VALUES (?, ?, ?)
            ON CONFLICT(section, entity_id) DO UPDATE SET protected_payload = excluded.protected_payload
            """.trimIndent()).use { statement ->
                statement.setString(1, section)
                statement.setString(2, id)
                statement.setBytes(3, encrypted)
                statement.executeUpdate()
            }
        } finally {
            encrypted.fill(0)
        }
    }

    // The UTF-8 copy of the plaintext is zero-filled once protect returns or throws. The String
    // itself is not cleared.
    private fun encodePayload(payload: String): ByteArray {
        val bytes = payload.toByteArray(Charsets.UTF_8)
        return try {
            protector.protect(bytes)
        } finally {
            // Clears the byte copy even when protect throws.
            bytes.fill(0)
        }
    }

    // Zero-fills both the ciphertext passed in and the decrypted bytes once the String has been
    // built.
    private fun decodePayload(encrypted: ByteArray): String {
        val decrypted = try {
            protector.unprotect(encrypted)
        } finally {
            // The caller's array is cleared, so it cannot be reused after this call.
            encrypted.fill(0)
        }
        return try {
            decrypted.toString(Charsets.UTF_8)
        } finally {
            // Only the byte array is cleared. The returned String keeps the plaintext.
            decrypted.fill(0)
        }
    }

    // Same query as load, but it throws when no row exists. Delta and continuation updates need an
    // initialized store.
    private fun requireMetadata(connection: Connection): Metadata = connection.prepareStatement(
        "SELECT owner_id, revision, target_revision, continuation, unread_chat_count FROM v3_metadata WHERE singleton = 1",
    ).use { statement ->
        statement.executeQuery().use { rows ->
            require(rows.next()) { "Durable read model has not been initialized from a snapshot" }
            Metadata(
                rows.getString("owner_id"),
                rows.getLong("revision"),
                rows.getLong("target_revision").takeIf { !rows.wasNull() },
                rows.getString("continuation"),
                rows.getInt("unread_chat_count"),
            )
        }
    }

    // Returns the total row count across all sections, including the current-device row.
    private fun entityCount(connection: Connection, table: String): Int {
        // The table name is interpolated into the SQL, so it is limited to the two known tables.
        require(table == LIVE_TABLE || table == STAGING_TABLE)
        return connection.createStatement().use { statement ->
            statement.executeQuery("SELECT COUNT(*) FROM $table").use { rows ->
                rows.next()
                rows.getInt(1)
            }
        }
    }

    // Opens a fresh connection, runs the operation with autocommit off and commits only if the
    // operation returns normally.
    private inline fun <T> withTransaction(operation: (Connection) -> T): T = try {
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
            connection.createStatement().use { statement ->
                statement.execute("PRAGMA journal_mode=DELETE")
                statement.execute("PRAGMA synchronous=FULL")
                statement.execute("PRAGMA secure_delete=ON")
                statement.execute("PRAGMA foreign_keys=ON")
                statement.execute("PRAGMA busy_timeout=5000")
            }
            // Groups every statement in the operation into one transaction.
            connection.autoCommit = false
            try {
                // The commit happens after the operation returns. A throw inside it, such as a
                // failpoint, means no commit.
                operation(connection).also { connection.commit() }
            } catch (error: Exception) {
                // A failed rollback is ignored so the original error propagates. Closing the
                // connection still discards uncommitted work.
                runCatching { connection.rollback() }
                throw error
            }
        }
    } catch (error: QaV3ReadModelStorageException) {
        throw error
    } catch (error: Exception) {
        // Wraps every other exception, including IllegalArgumentException from require checks, so
        // callers see QaV3ReadModelStorageException.
        throw QaV3ReadModelStorageException("Durable protocol-3 read model operation failed", error)
    }

    // Same connection setup and error wrapping as withTransaction, but without its commit or
    // rollback handling.
    private inline fun <T> withConnection(operation: (Connection) -> T): T = try {
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
            connection.createStatement().use { statement ->
                statement.execute("PRAGMA journal_mode=DELETE")
                statement.execute("PRAGMA synchronous=FULL")
                statement.execute("PRAGMA secure_delete=ON")
                statement.execute("PRAGMA foreign_keys=ON")
                statement.execute("PRAGMA busy_timeout=5000")
            }
            // Autocommit stays at the driver default unless the operation changes it, as
            // replaceFromSnapshot does.
            operation(connection)
        }
    } catch (error: QaV3ReadModelStorageException) {
        throw error
    } catch (error: Exception) {
        throw QaV3ReadModelStorageException("Durable protocol-3 read model operation failed", error)
    }

    // Replaces the file ACL with a single full-access entry for the file owner.
    private fun restrictToOwner(target: Path) {
        // Returns null when the file store has no ACL support.
        val view = Files.getFileAttributeView(target, AclFileAttributeView::class.java)
        if (view == null) {
            // Without an ACL view (off Windows), POSIX owner-only permissions restrict the file.
            Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-------"))
            return
        }
        // The entry grants the file's current owner every permission in AclEntryPermission.
        val ownerOnly = AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(view.owner)
            .setPermissions(AclEntryPermission.entries.toSet())
            .build()
        // Setting the list drops all previous entries, inherited ones included.
        view.acl = listOf(ownerOnly)
    }

    // One row of v3_metadata. targetRevision and continuation are null when no paging horizon is
    // stored.
    private data class Metadata(
        val ownerId: String,
        val revision: Long,
        val targetRevision: Long?,
        val continuation: String?,
        val unreadChatCount: Int,
    )

    // These section names are the ones load accepts. mergeCommittedV3Delta repeats the same
    // literals.
    companion object {
        /**
         * An unbound file ends at version 2 and a bound file at version 3. Each mode refuses the
         * other's files.
         */
        private const val UNBOUND_SCHEMA_VERSION = 2
        private const val BOUND_SCHEMA_VERSION = 3
        private const val LIVE_TABLE = "v3_entities"
        private const val STAGING_TABLE = "v3_staging_entities"
        private const val CURRENT_DEVICE_SECTION = "current_device"
        private const val CURRENT_DEVICE_ID = "current"
        private const val SIGNALS_SECTION = "signals"
        private const val LOCATIONS_SECTION = "locations"
        private const val CHAT_SECTION = "chat"
        private const val CONTACTS_SECTION = "contacts"
        private val ALL_SECTIONS = setOf(CURRENT_DEVICE_SECTION, SIGNALS_SECTION, LOCATIONS_SECTION, CHAT_SECTION, CONTACTS_SECTION)

        /**
         * Evaluated only when no path is passed to the constructor. A missing or blank
         * LOCALAPPDATA throws QaV3ReadModelStorageException.
         */
        fun defaultPath(): Path = Path.of(
            System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
                ?: throw QaV3ReadModelStorageException("LOCALAPPDATA is unavailable"),
            "TalviRa",
            "server-read-model.v3.sqlite3",
        )
    }
}

/**
 * Applies a committed delta page to a model in memory, with the same effects applySection had on
 * the live table.
 */
internal fun mergeCommittedV3Delta(
    before: QaV3ReadModel,
    page: QaV3DeltaPage,
): QaV3ReadModel {
    // These checks also catch a before model that did not come from the cursor the page was built
    // on.
    require(before.ownerId == page.ownerId) { "Delta owner does not match the cached read model" }
    require(before.revision == page.baseRevision) { "Delta base does not match the cached read model" }
    // Contacts with visible false are first merged like other entries and then removed below.
    val contacts = page.mergeSection(before.contacts, "contacts", page.contacts).toMutableMap()
    var locations = page.mergeSection(before.locations, "locations", page.locations)
    // Contacts that were removed or are no longer visible also lose their locations.
    val hiddenOrRemoved = page.events
        .asSequence()
        .filter { it.section == "contacts" }
        .map { it.entityId }
        .filter { id -> page.contacts[id]?.let { !JSONObject(it).optBoolean("visible", true) } ?: true }
        .toSet()
    // Skipped when no contact was hidden or removed, which avoids copying the maps.
    if (hiddenOrRemoved.isNotEmpty()) {
        hiddenOrRemoved.forEach(contacts::remove)
        locations = locations.toMutableMap().also { values ->
            hiddenOrRemoved.forEach(values::remove)
        }.toMap()
    }
    // The current device is carried over unchanged, because delta pages do not touch it.
    return QaV3ReadModel(
        ownerId = before.ownerId,
        revision = page.pageEndRevision,
        pendingTargetRevision = if (page.continuation == null) null else page.targetRevision,
        continuation = page.continuation,
        currentDeviceJson = before.currentDeviceJson,
        signals = page.mergeSection(before.signals, "signals", page.signals),
        locations = locations,
        chatMessages = page.mergeSection(before.chatMessages, "chat", page.chatMessages),
        contacts = contacts.toMap(),
        unreadChatCount = page.unreadChatCount,
    )
}

/**
 * Returns the section after applying one page. Only ids that have events in that section change.
 */
private fun QaV3DeltaPage.mergeSection(
    source: Map<String, String>,
    section: String,
    materialized: Map<String, String>,
): Map<String, String> {
    // Duplicate events for one id collapse, so each changed id is applied once.
    val changedIds = events.asSequence()
        .filter { it.section == section }
        .map { it.entityId }
        .distinct()
        .toList()
    // Returns the source map itself when the page has no events for this section.
    if (changedIds.isEmpty()) {
        return source
    }
    // Works on a copy, so the map of the before model is left unchanged.
    return source.toMutableMap().also { values ->
        for (id in changedIds) {
            val value = materialized[id]
            // An event id with no materialized payload is removed. For example, source {a,b} with
            // events for b and c and payload only for c gives {a,c}.
            if (value == null) {
                values.remove(id)
            } else {
                values[id] = value
            }
        }
    }.toMap()
}
