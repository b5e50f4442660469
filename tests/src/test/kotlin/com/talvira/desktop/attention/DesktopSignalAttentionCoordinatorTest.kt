/*
 * Checks that a new pending signal pauses voice once and schedules a beep pattern, that the
 * pattern is cancelled once the signal is no longer pending, and that a signal seen before does
 * not start it again.
 */
package com.talvira.desktop.attention

import com.talvira.desktop.DesktopSignalAlertCancellation
import com.talvira.desktop.DesktopSignalAlertScheduler
import com.talvira.desktop.DesktopSignalAttentionCoordinator
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopSignalAttentionCoordinatorTest {
    /**
     * Keeps each scheduled delay and block without running them, and counts cancellations, so the
     * test decides when each task fires.
     */
    private class ManualScheduler : DesktopSignalAlertScheduler {
        val tasks = mutableListOf<Pair<Long, () -> Unit>>()
        var cancelled = 0

        override fun schedule(delayMillis: Long, block: () -> Unit): DesktopSignalAlertCancellation {
            tasks += delayMillis to block
            return DesktopSignalAlertCancellation { cancelled += 1 }
        }

        override fun close() = Unit
    }

    @Test
    fun `a new pending signal pauses voice and beeps until it is no longer pending`() {
        val scheduler = ManualScheduler()
        var pauses = 0
        val beeps = mutableListOf<Long>()
        val coordinator = DesktopSignalAttentionCoordinator(
            backend = { beeps += it },
            pauseVoice = { pauses += 1 },
            scheduler = scheduler,
            clockMillis = { 0L },
        )

        // The blank id does not start a second alert: voice is paused once, and the tasks are the
        // beep offsets plus one more at 10 000 ms.
        coordinator.reconcile(listOf("s1", " "))
        assertEquals(1, pauses)
        assertEquals(DesktopSignalAttentionCoordinator.BeepOffsetsMillis + 10_000L, scheduler.tasks.map { it.first })
        scheduler.tasks.first().second()
        // Running the first task hands the backend the value 160.
        assertEquals(listOf(160L), beeps)

        // Acknowledged or canceled elsewhere: gone from the pending set, so the pattern stops.
        coordinator.reconcile(emptyList())
        // An empty pending set cancels 19 scheduled tasks and leaves no active signal.
        assertEquals(19, scheduler.cancelled)
        assertEquals(null, coordinator.snapshot().activeSignalId)
        // A task that still fires after cancellation produces no beep, so the scheduled blocks
        // check the coordinator's state themselves.
        scheduler.tasks[1].second()
        assertEquals(1, beeps.size)

        // A remembered signal does not start the alert again.
        coordinator.reconcile(listOf("s1"))
        assertEquals(1, pauses)
    }
}
