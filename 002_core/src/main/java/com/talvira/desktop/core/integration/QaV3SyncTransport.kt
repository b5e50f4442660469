/*
 * Declares the backend calls the sync engine makes: a paged snapshot, a one-shot snapshot and a
 * paged delta since a revision. The default for the paged snapshot throws
 * UnsupportedOperationException, so an implementation must override it to support paged snapshots.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession

/**
 * The subset of the backend client consumed by the v3 sync engine.
 */
internal interface QaV3SyncTransport {
    fun snapshotPageV3(
        session: DesktopSession,
        continuation: String? = null,
        pageLimit: Int = 100,
    ): QaV3SnapshotPage = throw UnsupportedOperationException("Paged protocol-3 snapshot is not implemented")
    fun snapshotV3(session: DesktopSession): QaV3Snapshot
    fun deltaV3(
        session: DesktopSession,
        sinceRevision: Long,
        continuation: String? = null,
        pageLimit: Int = 100,
    ): QaV3DeltaPage
}
