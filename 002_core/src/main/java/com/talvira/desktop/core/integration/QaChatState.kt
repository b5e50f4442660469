/*
 * Immutable chat snapshot whose defaults, revision 0 and empty lists, are the state before any
 * sync.
 */
package com.talvira.desktop.core.integration

data class QaChatState(
    val revision: Long = 0,
    val contacts: List<QaContact> = emptyList(),
    val messages: List<QaConversationEntry> = emptyList(),
    val incomingSignals: List<QaSignal> = emptyList(),
    val outgoingSignals: List<QaSignal> = emptyList(),
    val signalHistory: List<QaSignal> = emptyList(),
    val locations: List<QaLocationSnapshot> = emptyList(),
)
