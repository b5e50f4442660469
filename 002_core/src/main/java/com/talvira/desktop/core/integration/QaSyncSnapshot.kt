/*
 * Bundles one sync result at a given revision: the current device, contacts, chat messages, signal
 * lists, locations and a reset flag.
 */
package com.talvira.desktop.core.integration

/**
 * Callers must give only revision, currentDevice, contacts and chatMessages; every other list or
 * set defaults to empty, and resetRequired defaults to false.
 */
internal data class QaSyncSnapshot(
    val revision: Long,
    val currentDevice: QaDevice?,
    val contacts: List<QaContact>,
    val chatMessages: List<QaWireChatMessage>,
    val incomingSignals: List<QaSignal> = emptyList(),
    val outgoingSignals: List<QaSignal> = emptyList(),
    val signalHistory: List<QaSignal> = emptyList(),
    val changedSignals: List<QaSignal> = emptyList(),
    val locations: List<QaLocationSnapshot> = emptyList(),
    val unavailableLocationOwnerIds: Set<String> = emptySet(),
    val resetRequired: Boolean = false,
)
