package com.talvira.desktop.core.integration

/**
 * A v3 sync event identified by its revision, section and entity.
 */
data class QaV3SyncEvent(
    val revision: Long,
    val section: String,
    val entityId: String,
)
