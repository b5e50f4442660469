/*
 * Immutable page of sync results for one owner. It carries revision bounds, reset flags, an
 * optional continuation, events and several keyed string maps.
 */
package com.talvira.desktop.core.integration

data class QaV3DeltaPage(
    val ownerId: String,
    val baseRevision: Long,
    val pageEndRevision: Long,
    val targetRevision: Long,
    val resetRequired: Boolean,
    val resetReason: String?,
    val continuation: String?,
    val events: List<QaV3SyncEvent>,
    val signals: Map<String, String>,
    val locations: Map<String, String>,
    val chatMessages: Map<String, String>,
    val contacts: Map<String, String>,
    val unreadChatCount: Int,
)
