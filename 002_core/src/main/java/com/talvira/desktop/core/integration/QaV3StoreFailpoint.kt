/*
 * Lists nine store points, each placed before or after a commit for full staging, swaps, snapshot
 * pages or deltas.
 */
package com.talvira.desktop.core.integration

enum class QaV3StoreFailpoint {
    AfterFullStageCommit,
    BeforeFullSwapCommit,
    AfterFullSwapCommit,
    BeforeSnapshotPageCommit,
    AfterSnapshotPageCommit,
    BeforeSnapshotSwapCommit,
    AfterSnapshotSwapCommit,
    BeforeDeltaCommit,
    AfterDeltaCommit,
}
