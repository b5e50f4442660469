/*
 * Holds a snapshot being staged page by page: its revision, page limit, next ordinal, continuation
 * and completion flag.
 */
package com.talvira.desktop.core.integration

data class QaV3SnapshotStaging(
    val ownerId: String,
    val snapshotRevision: Long,
    val serverTime: String,
    val currentDeviceJson: String,
    val unreadChatCount: Int,
    val totalItems: Int,
    val pageLimit: Int,
    val nextOrdinal: Int,
    val continuation: String?,
    val complete: Boolean,
)
