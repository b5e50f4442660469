/*
 * Tracks typing indicators in both directions: a single outgoing recipient, for which Start,
 * Refresh and Stop commands are issued, and incoming senders, whose indicators expire or briefly
 * morph into a newly arrived message. Each public method is synchronized and snapshots the
 * presentation first. It then changes state and returns the commands together with whether the
 * visible presentation differs from that snapshot. The caller is expected to call onPulse after
 * the delay that nextPulseDelayMillis reports, since onPulse drives refreshes and all expirations.
 * The first onChatState call only records which messages already exist, and later calls look for
 * new incoming ones.
 */
package com.talvira.desktop.core.integration

internal class QaTypingCoordinator(
    private val clock: DesktopMonotonicClock = DesktopMonotonicClock { System.nanoTime() / 1_000_000 },
    private val refreshMillis: Long = 5_500,
    private val morphMillis: Long = 700,
    private val stoppedMessageGraceMillis: Long = 1_000,
) {
    private var outgoingOwnerId: String? = null
    // Long.MAX_VALUE means no refresh is scheduled, and it is reset to that value wherever the
    // outgoing owner is cleared.
    private var nextRefreshAtMillis = Long.MAX_VALUE
    // Maps each sender to the expiry time of their active indicator, and its insertion order
    // decides which entries putBounded evicts.
    private val incomingExpiresAt = linkedMapOf<String, Long>()
    // Maps each sender to the time until which a new message from them still counts as following
    // their typing, which outlasts a Stop by the grace period.
    private val recentlyTypingUntil = linkedMapOf<String, Long>()
    // Maps each sender to the id of their new message and the time its morph ends.
    private val morphingMessages = linkedMapOf<String, Pair<String, Long>>()
    private val knownMessageIds = BoundedIdLedger(MAX_KNOWN_MESSAGE_IDS)
    private var messageBaselineEstablished = false
    // Set at construction so that the first onPulse measures its gap from creation.
    private var lastPulseAtMillis = clock.nowMillis()

    init {
        // Values outside 5000..6000 make construction throw IllegalArgumentException.
        require(refreshMillis in 5_000..6_000) { "Typing refresh must stay within the approved bound" }
        require(morphMillis > 0)
        // The grace period must cover the morph duration.
        require(stoppedMessageGraceMillis >= morphMillis)
    }

    @Synchronized
    fun presentation(): QaTypingPresentation = QaTypingPresentation(
        activeOwnerIds = incomingExpiresAt.keys.toSet(),
        morphingMessageIds = morphingMessages.mapValues { it.value.first },
    )

    @Synchronized
    fun onDraftEdited(
        recipientOwnerId: String,
        hasVisibleContent: Boolean,
        eligible: Boolean,
    ): QaTypingMutation {
        val before = presentation()
        val commands = mutableListOf<QaTypingCommand>()
        val currentOwner = outgoingOwnerId
        // An empty draft, lost eligibility or a different recipient stops the current one, so
        // switching from A to B yields Stop A and then Start B in one mutation.
        if (currentOwner != null && (!hasVisibleContent || !eligible || currentOwner != recipientOwnerId)) {
            commands += QaTypingCommand(currentOwner, QaTypingAction.Stop)
            outgoingOwnerId = null
            nextRefreshAtMillis = Long.MAX_VALUE
        }
        // Start is sent only when nothing is outgoing, so further edits for the same recipient
        // emit nothing and onPulse handles refreshes.
        if (hasVisibleContent && eligible && outgoingOwnerId == null) {
            val now = clock.nowMillis()
            outgoingOwnerId = recipientOwnerId
            nextRefreshAtMillis = now + refreshMillis
            lastPulseAtMillis = now
            commands += QaTypingCommand(recipientOwnerId, QaTypingAction.Start)
        }
        return mutation(commands, before)
    }

    @Synchronized
    fun stopOutgoing(): QaTypingMutation {
        val before = presentation()
        // Returns an empty, unchanged mutation when nothing is outgoing.
        val owner = outgoingOwnerId ?: return mutation(emptyList(), before)
        outgoingOwnerId = null
        nextRefreshAtMillis = Long.MAX_VALUE
        return mutation(listOf(QaTypingCommand(owner, QaTypingAction.Stop)), before)
    }

    @Synchronized
    fun onPulse(outgoingEligible: Boolean): QaTypingMutation {
        val before = presentation()
        val now = clock.nowMillis()
        val commands = mutableListOf<QaTypingCommand>()
        val elapsedSincePulseMillis = now - lastPulseAtMillis
        // A long gap between pulses (e.g. after sleep) stops outgoing typing instead of refreshing it.
        val delayedWakePreventsTrustedRefresh = elapsedSincePulseMillis > 8_000
        lastPulseAtMillis = now
        val currentOwner = outgoingOwnerId
        if (currentOwner != null && (!outgoingEligible || delayedWakePreventsTrustedRefresh)) {
            commands += QaTypingCommand(currentOwner, QaTypingAction.Stop)
            outgoingOwnerId = null
            nextRefreshAtMillis = Long.MAX_VALUE
        } else if (currentOwner != null && now >= nextRefreshAtMillis) {
            commands += QaTypingCommand(currentOwner, QaTypingAction.Refresh)
            nextRefreshAtMillis = now + refreshMillis
        }
        incomingExpiresAt.entries.removeIf { (ownerId, expiresAt) ->
            val expired = expiresAt <= now
            if (expired) recentlyTypingUntil.remove(ownerId)
            expired
        }
        recentlyTypingUntil.entries.removeIf { it.value <= now }
        morphingMessages.entries.removeIf { it.value.second <= now }
        return mutation(commands, before)
    }

    @Synchronized
    fun onIncoming(activity: QaIncomingTypingActivity): QaTypingMutation {
        val before = presentation()
        val now = clock.nowMillis()
        if (activity.active) {
            // The TTL is capped at 8000, so a TTL of 30000 at time 1000 expires at 9000, and a TTL
            // of zero or less expires at the next pulse.
            incomingExpiresAt.putBounded(activity.senderOwnerId, now + minOf(activity.ttlMillis, 8_000))
            recentlyTypingUntil.putBounded(activity.senderOwnerId, incomingExpiresAt.getValue(activity.senderOwnerId))
            // Fresh typing cancels any morph still shown for this sender.
            morphingMessages.remove(activity.senderOwnerId)
        } else if (incomingExpiresAt.remove(activity.senderOwnerId) != null) {
            recentlyTypingUntil.putBounded(activity.senderOwnerId, now + stoppedMessageGraceMillis)
        }
        return mutation(emptyList(), before)
    }

    @Synchronized
    fun onChatState(
        messages: List<QaConversationEntry>,
        ownOwnerId: String,
    ): QaTypingMutation {
        val before = presentation()
        // Only the last MAX_KNOWN_MESSAGE_IDS entries are considered, which assumes the list is in
        // chronological order.
        val recentMessages = messages.takeLast(MAX_KNOWN_MESSAGE_IDS)
        val currentIds = recentMessages.map { it.id }
        // The first snapshot only establishes which messages are already known.
        if (!messageBaselineEstablished) {
            knownMessageIds.replaceWith(currentIds)
            messageBaselineEstablished = true
            return mutation(emptyList(), before)
        }
        val now = clock.nowMillis()
        val newIncomingByOwner = recentMessages
            .asSequence()
            .filter { !knownMessageIds.contains(it.id) && it.senderOwnerId != ownOwnerId }
            .groupBy { it.senderOwnerId }
            .mapValues { (_, entries) -> entries.maxBy { it.createdAt } }
        // Replacing the ledger forgets ids that have fallen out of the window.
        knownMessageIds.replaceWith(currentIds)
        newIncomingByOwner.forEach { (ownerId, message) ->
            val mayMorphCurrentIndicator = ownerId in incomingExpiresAt ||
                recentlyTypingUntil[ownerId]?.let { it > now } == true
            incomingExpiresAt.remove(ownerId)
            recentlyTypingUntil.remove(ownerId)
            if (mayMorphCurrentIndicator) {
                morphingMessages.putBounded(ownerId, message.id to now + morphMillis)
            }
        }
        return mutation(emptyList(), before)
    }

    @Synchronized
    fun onTransportDisconnected(): QaTypingMutation {
        val before = presentation()
        // Outgoing typing is dropped without a Stop command, while the known ids and the baseline
        // are kept.
        outgoingOwnerId = null
        nextRefreshAtMillis = Long.MAX_VALUE
        incomingExpiresAt.clear()
        recentlyTypingUntil.clear()
        morphingMessages.clear()
        // The next pulse measures its gap from the disconnect, so that pulse is not treated as a
        // delayed wake.
        lastPulseAtMillis = clock.nowMillis()
        return mutation(emptyList(), before)
    }

    @Synchronized
    fun onSessionEnded(): QaTypingMutation {
        // stopOutgoing reports its own change, and the clearing below is compared separately
        // against a fresh snapshot.
        val stopMutation = stopOutgoing()
        val beforeClear = presentation()
        incomingExpiresAt.clear()
        recentlyTypingUntil.clear()
        morphingMessages.clear()
        knownMessageIds.clear()
        // The next onChatState call establishes the baseline again.
        messageBaselineEstablished = false
        lastPulseAtMillis = clock.nowMillis()
        return QaTypingMutation(
            commands = stopMutation.commands,
            presentationChanged = stopMutation.presentationChanged ||
                presentation() != beforeClear,
        )
    }

    @Synchronized
    fun outgoingOwnerId(): String? = outgoingOwnerId

    @Synchronized
    fun nextPulseDelayMillis(): Long? {
        // Picks the earliest pending deadline, and null means no pulse is needed.
        val nextDue = listOfNotNull(
            nextRefreshAtMillis.takeIf { outgoingOwnerId != null },
            incomingExpiresAt.values.minOrNull(),
            recentlyTypingUntil.values.minOrNull(),
            morphingMessages.values.minOfOrNull { (_, expiresAt) -> expiresAt },
        ).minOrNull() ?: return null
        // An overdue deadline still yields a delay of at least 1 ms.
        return (nextDue - clock.nowMillis()).coerceAtLeast(1)
    }

    @Synchronized
    fun resourceSnapshot(): QaTypingResourceSnapshot =
        QaTypingResourceSnapshot(
            outgoingOwnerCount = if (outgoingOwnerId == null) 0 else 1,
            incomingOwnerCount = incomingExpiresAt.size,
            recentlyTypingOwnerCount = recentlyTypingUntil.size,
            morphingMessageCount = morphingMessages.size,
            knownMessageIdCount = knownMessageIds.size(),
        )

    // Re-inserts the key as newest and evicts the eldest entries beyond the owner limit.
    private fun <T> LinkedHashMap<String, T>.putBounded(
        key: String,
        value: T,
    ) {
        remove(key)
        put(key, value)
        // Entries are evicted oldest first until at most MAX_ACTIVE_OWNER_STATES remain.
        while (size > MAX_ACTIVE_OWNER_STATES) {
            val eldest = entries.iterator()
            check(eldest.hasNext())
            eldest.next()
            eldest.remove()
        }
    }

    // The change is detected by comparing presentations with equals.
    private fun mutation(
        commands: List<QaTypingCommand>,
        before: QaTypingPresentation,
    ): QaTypingMutation = QaTypingMutation(
        commands = commands,
        presentationChanged = presentation() != before,
    )

    companion object {
        const val MAX_ACTIVE_OWNER_STATES = 1_024
        const val MAX_KNOWN_MESSAGE_IDS = 8_192
    }
}
