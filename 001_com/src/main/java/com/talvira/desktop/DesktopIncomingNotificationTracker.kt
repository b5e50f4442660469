/*
 * Reports only the newly arrived incoming chat messages and signals from each chat-state snapshot,
 * for desktop notifications. The first collection after creation or clear() records the ids
 * already present and returns nothing. Later collections return only items whose ids the ledgers
 * had not yet accepted.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.BoundedIdLedger
import com.talvira.desktop.core.integration.QaChatState

internal class DesktopIncomingNotificationTracker(
    private val maxMessageIds: Int,
    private val maxSignalIds: Int,
) {
    private val knownMessages = BoundedIdLedger(maxMessageIds)
    private val knownSignals = BoundedIdLedger(maxSignalIds)
    private var baselineEstablished = false

    fun collect(activeOwnerId: String?, value: QaChatState): DesktopNewNotificationItems {
        // Without an active owner, nothing is recorded and the baseline stays unset.
        val owner = activeOwnerId ?: return DesktopNewNotificationItems()
        // Own messages and unauthenticated decryptions never notify; only the last maxMessageIds
        // entries are considered.
        val incomingMessages = value.messages
            .filter { it.senderOwnerId != owner && it.authenticatedDecryption }
            .takeLast(maxMessageIds)
        val incomingSignals = value.incomingSignals.takeLast(maxSignalIds)
        // The first collection only records the ids already present and reports nothing.
        if (!baselineEstablished) {
            knownMessages.addAll(incomingMessages.map { it.id })
            knownSignals.addAll(incomingSignals.map { it.id })
            baselineEstablished = true
            return DesktopNewNotificationItems()
        }
        // Keeps only the items for which the ledger's add returns true.
        return DesktopNewNotificationItems(
            messages = incomingMessages.filter { knownMessages.add(it.id) },
            signals = incomingSignals.filter { knownSignals.add(it.id) },
        )
    }

    fun clear() {
        knownMessages.clear()
        knownSignals.clear()
        // Resetting the flag makes the next collection a silent baseline again.
        baselineEstablished = false
    }

    fun messageIdCount(): Int = knownMessages.size()

    fun signalIdCount(): Int = knownSignals.size()
}
