/*
 * Keeps a durable protocol-3 read model current by paging deltas from the committed revision. It
 * falls back to a paged full snapshot when no model is stored, a snapshot is staged, or a page
 * asks for a reset. Each page is stored before the next request, so an interrupted cycle resumes
 * from committed or staged state. Both loops are bounded and throw
 * QaProtocolUpdateRequiredException once the bound is spent.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession

internal class QaV3SyncEngine(
    private val session: DesktopSession,
    private val api: QaV3SyncTransport,
    private val store: DurableQaV3ReadModel,
    private val pageLimit: Int = 100,
    private val maximumPagesPerCycle: Int = 1_024,
) {
    init {
        require(session.protocolState.selectedProtocol == QaProtocolV3.PROTOCOL)
        // Construction fails fast unless the session selected protocol 3, the page limit lies in
        // 1..500 and the cycle bound lies in 1..10,000.
        require(pageLimit in 1..500)
        require(maximumPagesPerCycle in 1..10_000)
    }

    fun synchronize(): QaV3ReadModel {
        // A staged snapshot is resumed before any delta is attempted.
        if (store.loadSnapshotStaging() != null) {
            return fullSnapshot()
        }
        // With no stored model there is no revision to take a delta from, so a full snapshot
        // builds one.
        var current = store.load() ?: return fullSnapshot()
        require(current.ownerId == session.ownerId) { "Durable read model belongs to another account" }
        repeat(maximumPagesPerCycle) {
            val continuation = current.continuation
            val page = try {
                api.deltaV3(session, current.revision, continuation, pageLimit)
            } catch (error: QaApiException) {
                // On an expired or invalid continuation the store clears it, and the next
                // iteration retries with the returned model; the failed attempt still uses up one
                // of the bounded iterations.
                if (continuation != null && error.statusCode == 409 &&
                    error.code in setOf("continuation_invalid", "continuation_expired")
                ) {
                    current = store.clearExpiredContinuation(session.ownerId)
                    return@repeat
                }
                throw error
            }
            require(page.baseRevision == current.revision) {
                "Server delta base does not match the committed cursor"
            }
            if (page.resetRequired) return fullSnapshot()
            current = store.applyDeltaPage(page)
            // The loop ends as soon as an applied page leaves no continuation.
            if (current.continuation == null) return current
        }
        throw QaProtocolUpdateRequiredException(
            "Protocol-3 delta exceeded the bounded page cycle; last-good committed state was preserved",
        )
    }

    fun fullSnapshot(): QaV3ReadModel {
        var staging = store.loadSnapshotStaging()
        require(staging == null || staging.ownerId == session.ownerId) {
            "Staged snapshot belongs to another account"
        }
        // A fully staged snapshot is finalized without any network request.
        if (staging?.complete == true) return store.finalizeSnapshotStaging(session.ownerId)

        var continuation = staging?.continuation
        // An interrupted generation keeps its frozen page size; a fresh
        // generation uses the current page limit.
        var frozenPageLimit = staging?.pageLimit ?: pageLimit
        val maximumSnapshotPages = 120_001
        var attemptedPages = 0
        var restarts = 0
        while (attemptedPages < maximumSnapshotPages) {
            val page = try {
                api.snapshotPageV3(session, continuation, frozenPageLimit)
            } catch (error: QaApiException) {
                if (continuation != null &&
                    error.statusCode == 409 &&
                    error.code in SNAPSHOT_RESTART_CODES
                ) {
                    // A restartable conflict discards staging and starts a fresh generation at the
                    // current page limit with the page count reset. With a maximum of 1 restart,
                    // the first such conflict restarts and a second one throws after discarding
                    // staging.
                    store.discardSnapshotStaging(session.ownerId)
                    staging = null
                    continuation = null
                    frozenPageLimit = pageLimit
                    attemptedPages = 0
                    if (restarts >= MAX_SNAPSHOT_RESTARTS_PER_CYCLE) throw error
                    restarts += 1
                    continue
                }
                throw error
            }
            attemptedPages += 1
            val finalized = store.commitSnapshotPage(page, frozenPageLimit)
            if (finalized != null) return finalized
            // Staging is reloaded so that the next request uses the continuation the store just
            // committed.
            staging = requireNotNull(store.loadSnapshotStaging()) {
                "Snapshot page committed without durable staging metadata"
            }
            continuation = staging.continuation
        }
        throw QaProtocolUpdateRequiredException(
            "Protocol-3 full snapshot exceeded its bounded page cycle; last-good state was preserved",
        )
    }

    /**
     * Fetches the whole snapshot in one call and replaces the stored model with it, with no
     * staging.
     */
    fun fullSnapshotCompatibility(): QaV3ReadModel =
        store.replaceFromSnapshot(api.snapshotV3(session))

    private companion object {
        const val MAX_SNAPSHOT_RESTARTS_PER_CYCLE = 1
        val SNAPSHOT_RESTART_CODES = setOf(
            "snapshot_continuation_expired",
            "continuation_invalid",
        )
    }
}
