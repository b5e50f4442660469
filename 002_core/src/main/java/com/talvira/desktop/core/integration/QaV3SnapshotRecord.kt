/*
 * Pairs a category and entity id with that entity's payload as JSON.
 */
package com.talvira.desktop.core.integration

data class QaV3SnapshotRecord(
    val category: String,
    val entityId: String,
    val payloadJson: String,
)
