/*
 * Carries one page of an owner's snapshot at a given revision, with its ordinal range, total item
 * count, completion flag, continuation and records.
 */
package com.talvira.desktop.core.integration

data class QaV3SnapshotPage(
    val ownerId: String,
    val snapshotRevision: Long,
    val pageStartOrdinal: Int,
    val pageEndOrdinal: Int,
    val totalItems: Int,
    val complete: Boolean,
    val continuation: String?,
    val serverTime: String,
    val currentDeviceJson: String,
    val unreadChatCount: Int,
    val records: List<QaV3SnapshotRecord>,
)
