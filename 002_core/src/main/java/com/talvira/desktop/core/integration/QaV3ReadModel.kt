/*
 * Carries an owner's data at one revision as string-keyed string maps, plus a nullable pending
 * target revision and a nullable continuation.
 */
package com.talvira.desktop.core.integration

data class QaV3ReadModel(
    val ownerId: String,
    val revision: Long,
    val pendingTargetRevision: Long?,
    val continuation: String?,
    val currentDeviceJson: String,
    val signals: Map<String, String>,
    val locations: Map<String, String>,
    val chatMessages: Map<String, String>,
    val contacts: Map<String, String>,
    val unreadChatCount: Int,
)
