/*
 * Immutable set of five counters, one for each category of typing bookkeeping.
 */
package com.talvira.desktop.core.integration

data class QaTypingResourceSnapshot(
    val outgoingOwnerCount: Int,
    val incomingOwnerCount: Int,
    val recentlyTypingOwnerCount: Int,
    val morphingMessageCount: Int,
    val knownMessageIdCount: Int,
)
