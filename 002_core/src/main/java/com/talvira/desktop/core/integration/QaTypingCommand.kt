/*
 * Pairs a required recipient owner id with one typing action.
 */
package com.talvira.desktop.core.integration

internal data class QaTypingCommand(
    val recipientOwnerId: String,
    val action: QaTypingAction,
)
