/*
 * Checks that the incoming-notification tracker takes the first state it collects as a baseline
 * and afterwards reports only messages and signals it has not seen before.
 */
package com.talvira.desktop.attention

import com.talvira.desktop.DesktopIncomingNotificationTracker
import com.talvira.desktop.core.integration.QaChatState
import com.talvira.desktop.core.integration.QaConversationEntry
import com.talvira.desktop.core.integration.QaSignal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopIncomingNotificationTrackerTest {
    /**
     * Builds a conversation entry with a fixed peer, text and time; authenticated decryption
     * defaults to true, so a test has to turn it off on purpose.
     */
    private fun entry(id: String, sender: String, authenticated: Boolean = true) =
        QaConversationEntry(id, "anna", sender, "t", "2026-01-01T00:00:00Z", pending = false, authenticatedDecryption = authenticated)

    private fun signal(id: String) = QaSignal(id, "call_me", "anna", "me", null, null)

    @Test
    fun `only items new since the baseline surface`() {
        val tracker = DesktopIncomingNotificationTracker(maxMessageIds = 10, maxSignalIds = 10)
        val first = QaChatState(messages = listOf(entry("m1", "anna")), incomingSignals = listOf(signal("s1")))
        // The first collect only records the baseline, so m1 is not reported.
        assertTrue(tracker.collect("me", first).messages.isEmpty())

        val next = first.copy(
            messages = first.messages + entry("m2", "anna") + entry("m3", "me") + entry("m4", "anna", authenticated = false),
            incomingSignals = first.incomingSignals + signal("s2"),
        )
        // Of the three new entries the test expects only m2: m3's sender is the own id passed to
        // collect, and m4 lacks authenticated decryption; s1 was already in the baseline.
        val items = tracker.collect("me", next)
        assertEquals(listOf("m2"), items.messages.map { it.id })
        assertEquals(listOf("s2"), items.signals.map { it.id })
        // Collecting the same state again yields nothing, so reported ids are remembered between
        // calls.
        assertTrue(tracker.collect("me", next).messages.isEmpty())
    }
}
