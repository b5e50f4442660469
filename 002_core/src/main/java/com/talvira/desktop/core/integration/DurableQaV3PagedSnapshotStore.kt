/*
 * Stages a server snapshot that arrives in pages into SQLite staging tables, then swaps it into
 * the live entity table once every page is present. commitPage checks each page, then appends it,
 * starts a new generation, or verifies a replayed page inside one transaction. When the staged
 * generation is complete, it calls finalizeStaging, which rebuilds v3_entities and v3_metadata
 * from the staged rows and deletes the staging row. Every call opens its own connection. Payloads
 * and the device JSON are stored only as DataProtector output, and buffers holding plaintext or
 * protected bytes are zeroed after use. Failpoints fire just before and just after each commit.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DataProtector
import org.json.JSONObject
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.Types
import java.util.UUID

/**
 * When storageBinding is null the database must report user_version 2; otherwise it must report 3
 * and hold a binding row equal to storageBinding. The failpoint callback is invoked with the four
 * QaV3StoreFailpoint values named in commitPage and finalizeStaging, and an exception it throws
 * propagates to the caller.
 */
class DurableQaV3PagedSnapshotStore(
    private val path: Path,
    private val protector: DataProtector,
    private val storageBinding: DesktopStorageBinding? = null,
    private val failpoint: (QaV3StoreFailpoint) -> Unit
) {
    init {
        // Construction fails with QaV3ReadModelStorageException if the version or binding check
        // fails, so a store object only exists for a matching database.
        initialize()
    }

    fun loadStaging(): QaV3SnapshotStaging? =
        withConnection {
            // No staging row means no generation is in progress, and the method returns null
            // without touching the items table.
            val meta = readMetadata(it) ?: return@withConnection null
            // The persisted row and its item counts are rechecked on every read, so a corrupted or
            // partial staging set throws instead of being returned.
            validatePersisted(it, meta)
            QaV3SnapshotStaging(
                meta.ownerId,
                meta.revision,
                meta.serverTime,
                decode(meta.protectedDevice.copyOf()),
                meta.unreadCount,
                meta.total,
                meta.pageLimit,
                meta.nextOrdinal,
                meta.continuation,
                meta.complete
            )
        }

    /**
     * Returns the live read model only when this page completes the generation. It returns null
     * for an incomplete page. Validation errors surface as IllegalArgumentException or as wrapped
     * storage exceptions.
     */
    fun commitPage(
        page: QaV3SnapshotPage,
        pageLimit: Int,
        loadLive: () -> QaV3ReadModel?
    ): QaV3ReadModel? {
        // Shape checks run before any connection is opened, so a malformed page never starts a
        // transaction.
        validatePage(page, pageLimit)
        withTransaction { connection ->
            requireLiveOwner(connection, page.ownerId)
            val meta = readMetadata(connection)
            // With no staging row, this page must open a new generation, and a generation can only
            // begin at ordinal 0.
            if (meta == null) {
                require(page.pageStartOrdinal == 0) {
                    "A snapshot generation must start at ordinal zero"
                }
                // A fresh random id keys the items, so items left over from an earlier generation
                // can never be mistaken for this one's.
                val generationId = UUID.randomUUID().toString()
                insertMetadata(connection, generationId, page, pageLimit)
                insertRecords(connection, generationId, page)
            } else {
                // Every later page must repeat the owner, revision, server time, unread count,
                // total, page limit and device JSON stored by the first page.
                validateFrozen(meta, page, pageLimit)
                // The page start picks the path. For example, with nextOrdinal 200, a start of 200
                // appends, a start of 100 is a replay of committed rows, and a start of 300 is
                // rejected as a gap.
                when (page.pageStartOrdinal) {
                    meta.nextOrdinal -> {
                        require(!meta.complete) {
                            "A complete generation cannot accept another page"
                        }
                        // Ranks must not decrease across the page boundary. If the stored last
                        // rank is 3 (contacts), a page starting with signal_history (rank 2) is
                        // rejected. An empty page passes this check.
                        val firstRecord = page.records.firstOrNull()
                        require(
                            firstRecord == null ||
                                CATEGORY_RANK.getValue(firstRecord.category) >= meta.lastCategoryRank
                        ) { "Snapshot categories are reordered across pages" }
                        insertRecords(connection, meta.generationId, page)
                        updateMetadata(connection, page)
                    }
                    in 0 until meta.nextOrdinal -> validateReplay(connection, meta, page)
                    else -> require(false) { "Snapshot page has an ordinal gap" }
                }
            }
            // Throwing here rolls the whole page back, because commit happens only after the block
            // returns.
            failpoint(QaV3StoreFailpoint.BeforeSnapshotPageCommit)
        }
        // At this point the page is durable, so a failure here leaves it staged, and a retry of
        // the same page becomes a replay.
        failpoint(QaV3StoreFailpoint.AfterSnapshotPageCommit)
        // Staging is reread on a new connection. The row must exist because the transaction above
        // either created it or found it.
        val staged = requireNotNull(loadStaging())
        return if (staged.complete) {
            // Finalization runs in its own transaction after the page commit, so a crash between
            // the two leaves a complete staging set that a later finalizeStaging call can still
            // swap in.
            finalizeStaging(staged.ownerId) { requireNotNull(loadLive()) }
        } else {
            null
        }
    }

    /**
     * Replaces the live entity set with the staged generation in one transaction and then returns
     * loadLive's result, read after that commit.
     */
    fun finalizeStaging(ownerId: String, loadLive: () -> QaV3ReadModel): QaV3ReadModel {
        withTransaction { connection ->
            val meta = readMetadata(connection)
                ?: throw IllegalArgumentException("Snapshot staging is missing")
            require(meta.ownerId == ownerId) { "Snapshot staging belongs to another account" }
            validatePersisted(connection, meta)
            // Only a finished generation may be swapped: every ordinal must be staged and no
            // continuation may remain.
            require(meta.complete && meta.nextOrdinal == meta.total && meta.continuation == null)
            // The live table is cleared first, so the result holds only the device row and the
            // staged entities, with nothing kept from the previous snapshot.
            connection.createStatement().use { it.executeUpdate("DELETE FROM v3_entities") }
            // A copy is passed because insertLive zeroes the buffer it receives, and meta is still
            // used below.
            insertLive(connection, "current_device", "current", meta.protectedDevice.copyOf())
            connection.prepareStatement(
                """SELECT ordinal, category, entity_id, protected_payload
                   FROM v3_snapshot_staging_items
                   WHERE generation_id=? ORDER BY ordinal""".trimIndent()
            ).use { query ->
                query.setString(1, meta.generationId)
                // Rows arrive by ordinal, and each one must equal the running counter, so a
                // missing ordinal fails even when the count would still match.
                query.executeQuery().use { rows ->
                    var expectedOrdinal = 0
                    while (rows.next()) {
                        require(rows.getInt("ordinal") == expectedOrdinal++) {
                            "Staged ordinals are not contiguous"
                        }
                        // Several categories share the signals section, so the same entity id can
                        // arrive twice. mergeLive accepts the repeat only when both payloads are
                        // equal JSON.
                        mergeLive(
                            connection,
                            liveSection(rows.getString("category")),
                            rows.getString("entity_id"),
                            rows.getBytes("protected_payload")
                        )
                    }
                    // After the loop the counter equals the number of rows read, which must match
                    // the declared total.
                    require(expectedOrdinal == meta.total) {
                        "Staged snapshot total is inconsistent"
                    }
                }
            }
            val finalCount = connection.createStatement().use { statement ->
                statement.executeQuery("SELECT COUNT(*) FROM v3_entities").use { rows ->
                    rows.next()
                    rows.getInt(1)
                }
            }
            // The live table holds at most one device row plus one row per distinct staged entity,
            // and the total is capped at 120000, so the count cannot exceed 120001.
            require(finalCount <= 120001)
            // Upserts the single live metadata row, clearing target_revision and continuation so
            // the live state carries no paging position.
            connection.prepareStatement(
                """INSERT INTO v3_metadata(
                       singleton,owner_id,revision,target_revision,continuation,unread_chat_count
                   ) VALUES(1,?,?,NULL,NULL,?)
                   ON CONFLICT(singleton) DO UPDATE SET
                       owner_id=excluded.owner_id,revision=excluded.revision,
                       target_revision=NULL,continuation=NULL,
                       unread_chat_count=excluded.unread_chat_count""".trimIndent()
            ).use {
                it.setString(1, meta.ownerId)
                it.setLong(2, meta.revision)
                it.setInt(3, meta.unreadCount)
                require(it.executeUpdate() == 1)
            }
            // Deleting the metadata row also removes its items through ON DELETE CASCADE, which
            // works because withConnection enables foreign_keys.
            connection.createStatement().use {
                it.executeUpdate("DELETE FROM v3_snapshot_staging_metadata")
            }
            // A failure here rolls back the swap, and the staging set and the previous live data
            // are both kept.
            failpoint(QaV3StoreFailpoint.BeforeSnapshotSwapCommit)
        }
        failpoint(QaV3StoreFailpoint.AfterSnapshotSwapCommit)
        // Runs outside the transaction, after the swap is durable.
        return loadLive()
    }

    /**
     * Does nothing when no generation is staged. It throws if the staged generation belongs to a
     * different owner.
     */
    fun discard(ownerId: String) {
        withTransaction { connection ->
            readMetadata(connection)?.let { meta ->
                require(meta.ownerId == ownerId)
                // Removes the metadata row, and the items go with it through the cascading foreign
                // key.
                connection.createStatement().use {
                    it.executeUpdate("DELETE FROM v3_snapshot_staging_metadata")
                }
            }
        }
    }

    private fun initialize() {
        try {
            // Loads the SQLite JDBC driver class so that DriverManager can resolve the jdbc:sqlite
            // URL.
            Class.forName("org.sqlite.JDBC")
            withConnection { connection ->
                connection.autoCommit = false
                try {
                    val version = connection.createStatement().use { statement ->
                        statement.executeQuery("PRAGMA user_version").use { rows ->
                            rows.next()
                            rows.getInt(1)
                        }
                    }
                    // The expected user_version depends only on whether a binding was supplied.
                    // The tables below are created only after this check passes.
                    val expectedVersion = if (storageBinding == null) 2 else 3
                    require(version == expectedVersion) {
                        "Paged snapshot storage belongs to another network channel"
                    }
                    // Exactly one binding row must exist, and it must equal the supplied binding,
                    // or initialization fails.
                    if (storageBinding != null) {
                        val persisted = connection.prepareStatement(
                            "SELECT channel_id, binding_sha256 FROM desktop_storage_binding WHERE singleton = 1"
                        ).use { statement ->
                            statement.executeQuery().use { rows ->
                                require(rows.next()) { "Paged snapshot storage binding is missing" }
                                DesktopStorageBinding(rows.getString(1), rows.getString(2)).also {
                                    require(!rows.next()) {
                                        "Paged snapshot storage binding is duplicated"
                                    }
                                }
                            }
                        }
                        require(persisted == storageBinding) {
                            "Paged snapshot storage belongs to another network channel"
                        }
                    }
                    // The CHECK constraints repeat the limits in validatePage: one staging row, a
                    // page limit of 1 to 500, and a last_category_rank from -1 (no records yet) to
                    // the highest CATEGORY_RANK value.
                    connection.createStatement().use {
                        it.executeUpdate(
                            """CREATE TABLE IF NOT EXISTS v3_snapshot_staging_metadata(
                           singleton INTEGER PRIMARY KEY CHECK(singleton=1),
                           generation_id TEXT NOT NULL UNIQUE,
                           schema_version INTEGER NOT NULL CHECK(schema_version=1),
                           owner_id TEXT NOT NULL,
                           snapshot_revision INTEGER NOT NULL CHECK(snapshot_revision>=0),
                           server_time TEXT NOT NULL,
                           protected_current_device BLOB NOT NULL,
                           unread_chat_count INTEGER NOT NULL CHECK(unread_chat_count>=0),
                           total_items INTEGER NOT NULL CHECK(total_items>=0),
                           page_limit INTEGER NOT NULL CHECK(page_limit BETWEEN 1 AND 500),
                           next_ordinal INTEGER NOT NULL CHECK(next_ordinal>=0),
                           continuation TEXT,
                           complete INTEGER NOT NULL CHECK(complete IN(0,1)),
                           last_category_rank INTEGER NOT NULL CHECK(last_category_rank BETWEEN -1 AND 5)
                        )""".trimIndent()
                        )
                        // The primary key allows one item per ordinal per generation. The UNIQUE
                        // clause makes a repeated category and entity id within one generation
                        // fail on insert.
                        it.executeUpdate(
                            """CREATE TABLE IF NOT EXISTS v3_snapshot_staging_items(
                           generation_id TEXT NOT NULL
                               REFERENCES v3_snapshot_staging_metadata(generation_id) ON DELETE CASCADE,
                           ordinal INTEGER NOT NULL CHECK(ordinal>=0),
                           category TEXT NOT NULL,
                           entity_id TEXT NOT NULL,
                           protected_payload BLOB NOT NULL,
                           PRIMARY KEY(generation_id,ordinal),
                           UNIQUE(generation_id,category,entity_id)
                        ) WITHOUT ROWID""".trimIndent()
                        )
                        // Removes items whose generation_id has no matching metadata row, so only
                        // the current generation's items remain.
                        it.executeUpdate(
                            """DELETE FROM v3_snapshot_staging_items
                           WHERE generation_id NOT IN(
                               SELECT generation_id FROM v3_snapshot_staging_metadata
                           )""".trimIndent()
                        )
                    }
                    connection.commit()
                } catch (cause: Exception) {
                    // A rollback failure is ignored so the original exception is the one rethrown.
                    runCatching { connection.rollback() }
                    throw cause
                }
            }
        } catch (error: QaV3ReadModelStorageException) {
            throw error
        } catch (cause: Exception) {
            throw QaV3ReadModelStorageException(
                "Unable to initialize paged snapshot staging",
                cause
            )
        }
    }

    /**
     * Checks one page on its own, before any comparison with stored state.
     */
    private fun validatePage(page: QaV3SnapshotPage, pageLimit: Int) {
        require(pageLimit in 1..500)
        require(page.snapshotRevision >= 0)
        require(page.totalItems in 0..120000)
        require(page.pageStartOrdinal >= 0)
        require(page.pageStartOrdinal <= page.pageEndOrdinal &&
            page.pageEndOrdinal <= page.totalItems)
        // The record count must equal the declared range. For example, start 200 and end 300
        // require exactly 100 records, and no more than pageLimit.
        require(page.records.size == page.pageEndOrdinal - page.pageStartOrdinal)
        require(page.records.size <= pageLimit)
        require(page.unreadChatCount >= 0)
        // An incomplete page must advance the ordinal. Only a complete page may be empty, for
        // example a snapshot with total 0 sent as start 0, end 0.
        require(page.complete || page.records.isNotEmpty()) {
            "Incomplete snapshot page made no progress"
        }
        require(page.records.all {
            it.category in CATEGORY_RANK && it.entityId.isNotBlank() &&
                it.entityId.length <= 200
        })
        // Records inside a page must have non-decreasing category ranks, matching the rule
        // commitPage applies across pages.
        require(page.records.zipWithNext().all { (first, second) ->
            CATEGORY_RANK.getValue(first.category) <= CATEGORY_RANK.getValue(second.category)
        }) { "Snapshot categories are reordered inside a page" }
        require(page.records.groupingBy { it }.eachCount().values.all { it == 1 })
        // A complete page must end at the total and carry no continuation. An incomplete page must
        // stop short of the total and carry one.
        if (page.complete) {
            require(page.pageEndOrdinal == page.totalItems && page.continuation == null)
        } else {
            require(page.pageEndOrdinal < page.totalItems && page.continuation != null)
        }
        page.continuation?.let {
            // The continuation must be between 1 and 4096 bytes when encoded as UTF-8.
            require(it.toByteArray(Charsets.UTF_8).size in 1..4096)
        }
        // getString throws when owner_id is absent, so the device JSON must name the page owner.
        require(JSONObject(page.currentDeviceJson).getString("owner_id") == page.ownerId)
    }

    /**
     * Writes the first page's generation fields. next_ordinal is set to the page end, which is
     * where the next page must start.
     */
    private fun insertMetadata(
        connection: Connection,
        generationId: String,
        page: QaV3SnapshotPage,
        pageLimit: Int
    ) {
        val protectedDevice = encode(page.currentDeviceJson)
        try {
            connection.prepareStatement(
                """INSERT INTO v3_snapshot_staging_metadata(
                   singleton,generation_id,schema_version,owner_id,snapshot_revision,server_time,
                   protected_current_device,unread_chat_count,total_items,page_limit,next_ordinal,
                   continuation,complete,last_category_rank
                   ) VALUES(1,?,1,?,?,?,?,?,?,?,?,?,?,?)""".trimIndent()
            ).use {
                it.setString(1, generationId)
                it.setString(2, page.ownerId)
                it.setLong(3, page.snapshotRevision)
                it.setString(4, page.serverTime)
                it.setBytes(5, protectedDevice)
                it.setInt(6, page.unreadChatCount)
                it.setInt(7, page.totalItems)
                it.setInt(8, pageLimit)
                it.setInt(9, page.pageEndOrdinal)
                it.setNullableString(10, page.continuation)
                it.setInt(11, if (page.complete) 1 else 0)
                // An empty first page stores rank -1, so any category may follow it.
                val lastRank = page.records.lastOrNull()
                    ?.let { record -> CATEGORY_RANK.getValue(record.category) }
                    ?: -1
                it.setInt(12, lastRank)
                require(it.executeUpdate() == 1)
            }
        } finally {
            // The protected device bytes are zeroed whether the insert succeeds or throws.
            protectedDevice.fill(0)
        }
    }

    /**
     * Each record's ordinal is the page start plus its index, so start 200 and index 3 give
     * ordinal 203.
     */
    private fun insertRecords(
        connection: Connection,
        generationId: String,
        page: QaV3SnapshotPage
    ) {
        connection.prepareStatement(
            """INSERT INTO v3_snapshot_staging_items(
               generation_id,ordinal,category,entity_id,protected_payload
               ) VALUES(?,?,?,?,?)""".trimIndent()
        ).use { insert ->
            page.records.forEachIndexed { index, record ->
                val protectedPayload = encode(record.payloadJson)
                try {
                    insert.setString(1, generationId)
                    insert.setInt(2, page.pageStartOrdinal + index)
                    insert.setString(3, record.category)
                    insert.setString(4, record.entityId)
                    insert.setBytes(5, protectedPayload)
                    insert.executeUpdate()
                } finally {
                    // Each protected payload is zeroed after its own insert, including when the
                    // insert throws.
                    protectedPayload.fill(0)
                }
            }
        }
    }

    /**
     * Advances the staging row after an appended page. An empty page leaves last_category_rank
     * unchanged.
     */
    private fun updateMetadata(connection: Connection, page: QaV3SnapshotPage) {
        val lastRank = page.records.lastOrNull()?.let { CATEGORY_RANK.getValue(it.category) }
        // The rank is bound to two placeholders because JDBC parameters are positional and cannot
        // be reused inside the CASE.
        connection.prepareStatement(
            """UPDATE v3_snapshot_staging_metadata SET
               next_ordinal=?,continuation=?,complete=?,
               last_category_rank=CASE WHEN ? IS NULL THEN last_category_rank ELSE ? END
               WHERE singleton=1""".trimIndent()
        ).use {
            it.setInt(1, page.pageEndOrdinal)
            it.setNullableString(2, page.continuation)
            it.setInt(3, if (page.complete) 1 else 0)
            if (lastRank == null) {
                it.setNull(4, Types.INTEGER)
            } else {
                it.setInt(4, lastRank)
            }
            if (lastRank == null) {
                it.setNull(5, Types.INTEGER)
            } else {
                it.setInt(5, lastRank)
            }
            require(it.executeUpdate() == 1)
        }
    }

    /**
     * The device JSON is compared with similar, so a different key order still matches. The stored
     * bytes are copied because decode zeroes its input.
     */
    private fun validateFrozen(meta: Metadata, page: QaV3SnapshotPage, pageLimit: Int) {
        require(meta.ownerId == page.ownerId)
        require(meta.revision == page.snapshotRevision)
        require(meta.serverTime == page.serverTime)
        require(meta.unreadCount == page.unreadChatCount)
        require(meta.total == page.totalItems)
        require(meta.pageLimit == pageLimit)
        require(JSONObject(decode(meta.protectedDevice.copyOf())).similar(
            JSONObject(page.currentDeviceJson)
        ))
    }

    /**
     * A replay is accepted only when it repeats committed rows exactly.
     */
    private fun validateReplay(connection: Connection, meta: Metadata, page: QaV3SnapshotPage) {
        // The page must end inside the committed range. With nextOrdinal 200, a replay of 100 to
        // 250 is rejected.
        require(page.pageEndOrdinal <= meta.nextOrdinal) {
            "Snapshot replay overlaps an uncommitted range"
        }
        connection.prepareStatement(
            """SELECT category,entity_id,protected_payload
               FROM v3_snapshot_staging_items
               WHERE generation_id=? AND ordinal=?""".trimIndent()
        ).use { query ->
            page.records.forEachIndexed { index, expected ->
                query.setString(1, meta.generationId)
                // Each record is looked up by its ordinal and compared on category, entity id and
                // payload JSON.
                query.setInt(2, page.pageStartOrdinal + index)
                query.executeQuery().use { rows ->
                    require(rows.next())
                    require(rows.getString("category") == expected.category)
                    require(rows.getString("entity_id") == expected.entityId)
                    val saved = decode(rows.getBytes("protected_payload"))
                    require(JSONObject(saved).similar(JSONObject(expected.payloadJson)))
                }
            }
        }
        // A replay ending exactly at nextOrdinal is the last committed page, so its continuation
        // and completion flag must also equal the stored ones.
        require(page.pageEndOrdinal != meta.nextOrdinal ||
            (page.continuation == meta.continuation && page.complete == meta.complete))
    }

    /**
     * Rechecks on read the same ranges that the writes enforce, plus agreement between the row and
     * the stored items.
     */
    private fun validatePersisted(connection: Connection, meta: Metadata) {
        require(meta.schema == 1)
        require(meta.revision >= 0)
        require(meta.total in 0..120000)
        require(meta.pageLimit in 1..500)
        require(meta.nextOrdinal in 0..meta.total)
        require(meta.lastCategoryRank in -1..(CATEGORY_RANK.size - 1))
        if (meta.complete) {
            require(meta.nextOrdinal == meta.total && meta.continuation == null)
        } else {
            require(meta.nextOrdinal < meta.total && meta.continuation != null)
        }
        // MIN and MAX are SQL NULL when there are no items, and getInt reads them as 0. The
        // nextOrdinal <= 0 clause below covers that case.
        val stored = connection.prepareStatement(
            """SELECT COUNT(*) AS count,MIN(ordinal) AS minimum,MAX(ordinal) AS maximum
               FROM v3_snapshot_staging_items WHERE generation_id=?""".trimIndent()
        ).use {
            it.setString(1, meta.generationId)
            it.executeQuery().use { rows ->
                require(rows.next())
                Triple(rows.getInt("count"), rows.getInt("minimum"), rows.getInt("maximum"))
            }
        }
        // Count, minimum and maximum together prove contiguity, given the unique ordinal key. For
        // nextOrdinal 300 they must be 300, 0 and 299.
        require(stored.first == meta.nextOrdinal)
        require(meta.nextOrdinal <= 0 || stored.second == 0 &&
            stored.third == meta.nextOrdinal - 1)
        require(JSONObject(decode(meta.protectedDevice.copyOf())).getString("owner_id") == meta.ownerId)
    }

    /**
     * Passes when no live metadata row exists, or when its owner matches. Staging is refused while
     * another account owns the live data.
     */
    private fun requireLiveOwner(connection: Connection, ownerId: String) {
        connection.prepareStatement("SELECT owner_id FROM v3_metadata WHERE singleton=1").use {
            it.executeQuery().use { rows ->
                require(!rows.next() || rows.getString(1) == ownerId)
            }
        }
    }

    /**
     * Adds an entity to its live section, or checks that a repeated entity carries the same
     * payload. In both branches the protectedPayload buffer ends up zeroed.
     */
    private fun mergeLive(
        connection: Connection,
        section: String,
        entityId: String,
        protectedPayload: ByteArray
    ) {
        val existing = connection.prepareStatement(
            "SELECT protected_payload FROM v3_entities WHERE section=? AND entity_id=?"
        ).use {
            it.setString(1, section)
            it.setString(2, entityId)
            it.executeQuery().use { rows -> if (rows.next()) rows.getBytes(1) else null }
        }
        if (existing == null) {
            insertLive(connection, section, entityId, protectedPayload)
        } else {
            // The conflicting-payload exception aborts the whole finalize transaction.
            require(JSONObject(decode(existing)).similar(
                JSONObject(decode(protectedPayload))
            )) { "Snapshot categories contain conflicting duplicate entities" }
        }
    }

    private fun insertLive(
        connection: Connection,
        section: String,
        entityId: String,
        protectedPayload: ByteArray
    ) {
        try {
            connection.prepareStatement(
                "INSERT INTO v3_entities(section,entity_id,protected_payload) VALUES(?,?,?)"
            ).use {
                it.setString(1, section)
                it.setString(2, entityId)
                it.setBytes(3, protectedPayload)
                it.executeUpdate()
            }
        } finally {
            // The buffer is zeroed whether the insert succeeds or throws.
            protectedPayload.fill(0)
        }
    }

    /**
     * Maps the six staging categories onto four live sections. Any other category throws, which
     * also aborts a finalize.
     */
    private fun liveSection(category: String): String = when (category) {
        "contacts" -> "contacts"
        "outgoing_recent", "signal_history", "incoming_pending" -> "signals"
        "chat_messages" -> "chat"
        "locations" -> "locations"
        else -> throw IllegalArgumentException("Unknown snapshot category")
    }

    /**
     * Returns null when the staging table has no row. Otherwise it maps the single row into
     * Metadata with complete decoded from 0 or 1.
     */
    private fun readMetadata(connection: Connection): Metadata? = connection.prepareStatement(
        """SELECT generation_id,schema_version,owner_id,snapshot_revision,server_time,
           protected_current_device,unread_chat_count,total_items,page_limit,next_ordinal,
           continuation,complete,last_category_rank
           FROM v3_snapshot_staging_metadata WHERE singleton=1""".trimIndent()
    ).use {
        it.executeQuery().use { rows ->
            if (!rows.next()) {
                null
            } else {
                Metadata(
                    rows.getString("generation_id"),
                    rows.getInt("schema_version"),
                    rows.getString("owner_id"),
                    rows.getLong("snapshot_revision"),
                    rows.getString("server_time"),
                    rows.getBytes("protected_current_device"),
                    rows.getInt("unread_chat_count"),
                    rows.getInt("total_items"),
                    rows.getInt("page_limit"),
                    rows.getInt("next_ordinal"),
                    rows.getString("continuation"),
                    rows.getInt("complete") == 1,
                    rows.getInt("last_category_rank")
                )
            }
        }
    }

    private fun encode(value: String): ByteArray {
        // The UTF-8 plaintext is zeroed as soon as protect returns or throws.
        val plaintext = value.toByteArray(Charsets.UTF_8)
        return try {
            protector.protect(plaintext)
        } finally {
            plaintext.fill(0)
        }
    }

    // Zeroes the given protected bytes; callers pass a copy when the array is still needed.
    private fun decode(value: ByteArray): String {
        val plaintext = try {
            protector.unprotect(value)
        } finally {
            value.fill(0)
        }
        return try {
            plaintext.toString(Charsets.UTF_8)
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Each transaction runs on a new connection. It commits only if the block returns normally and
     * rolls back on any exception, then rethrows it.
     */
    private inline fun <T> withTransaction(block: (Connection) -> T): T =
        withConnection { connection ->
            connection.autoCommit = false
            try {
                block(connection).also { connection.commit() }
            } catch (cause: Exception) {
                runCatching { connection.rollback() }
                throw cause
            }
        }

    /**
     * Opens a new connection per call to the absolute database path and closes it when the block
     * finishes.
     */
    private inline fun <T> withConnection(block: (Connection) -> T): T = try {
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
            connection.createStatement().use {
                it.execute("PRAGMA journal_mode=DELETE")
                it.execute("PRAGMA synchronous=FULL")
                // secure_delete makes SQLite overwrite deleted content, and foreign_keys must be
                // on for the cascading staging deletes to run.
                it.execute("PRAGMA secure_delete=ON")
                it.execute("PRAGMA foreign_keys=ON")
                // With busy_timeout set, a locked database is retried for up to 5000 milliseconds
                // before the call fails.
                it.execute("PRAGMA busy_timeout=5000")
            }
            block(connection)
        }
    } catch (error: QaV3ReadModelStorageException) {
        // Storage exceptions, including ones thrown by nested initialize code, are not wrapped a
        // second time.
        throw error
    } catch (cause: Exception) {
        throw QaV3ReadModelStorageException("Durable paged snapshot operation failed", cause)
    }

    private fun PreparedStatement.setNullableString(index: Int, value: String?) {
        if (value == null) setNull(index, Types.VARCHAR) else setString(index, value)
    }

    /**
     * Holds one staging row. protectedDevice is still protected, and it is copied before each
     * decode because decode zeroes its input.
     */
    private data class Metadata(
        val generationId: String,
        val schema: Int,
        val ownerId: String,
        val revision: Long,
        val serverTime: String,
        val protectedDevice: ByteArray,
        val unreadCount: Int,
        val total: Int,
        val pageLimit: Int,
        val nextOrdinal: Int,
        val continuation: String?,
        val complete: Boolean,
        val lastCategoryRank: Int
    )

    companion object {
        /**
         * The ranks fix the order in which categories must appear across a whole generation. The
         * staging column uses -1 to mean that no record has been stored yet.
         */
        private val CATEGORY_RANK = mapOf(
            "incoming_pending" to 0,
            "outgoing_recent" to 1,
            "signal_history" to 2,
            "contacts" to 3,
            "locations" to 4,
            "chat_messages" to 5
        )
    }
}
