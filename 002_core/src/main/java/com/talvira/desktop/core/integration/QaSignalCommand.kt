/*
 * Holds one signal request: a command id and action, plus an optional signal id, recipient, type
 * and idempotency key.
 */
package com.talvira.desktop.core.integration

data class QaSignalCommand(
    val id: String,
    val action: QaSignalAction,
    val signalId: String? = null,
    val recipientOwnerId: String? = null,
    val type: String? = null,
    val idempotencyKey: String? = null,
)
