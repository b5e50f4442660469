/*
 * Carries the same fields as QaV3ReadModel except pendingTargetRevision and continuation, so
 * neither value can be stored here.
 */
package com.talvira.desktop.core.integration

data class QaV3Snapshot(
    val ownerId: String,
    val revision: Long,
    val currentDeviceJson: String,
    val signals: Map<String, String>,
    val locations: Map<String, String>,
    val chatMessages: Map<String, String>,
    val contacts: Map<String, String>,
    val unreadChatCount: Int,
)
