/*
 * Plays a fixed beep pattern for each newly accepted signal id and stops it when the signal
 * disappears, is dismissed or a newer signal arrives. accept records the id in a bounded ledger,
 * bumps a generation counter, pauses voice, and schedules 18 beep tasks plus an end task. Each
 * task checks under the monitor that it still belongs to the current generation and signal. All
 * mutable state is guarded by the object's monitor.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.BoundedIdLedger

internal class DesktopSignalAttentionCoordinator(
    private val backend: DesktopSignalAlertBackend = JavaSoundDesktopSignalAlertBackend,
    private val pauseVoice: () -> Unit,
    private val scheduler: DesktopSignalAlertScheduler = ExecutorDesktopSignalAlertScheduler(),
    private val clockMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) : AutoCloseable {
    // A previously seen id is refused, so a repeated signal does not replay; up to 4,096 ids are
    // remembered.
    private val acceptedSignalIds = BoundedIdLedger(MaxRememberedSignalIds)
    private val scheduled = mutableListOf<DesktopSignalAlertCancellation>()
    private var activeSignalId: String? = null
    private var generation = 0L
    private var closed = false

    @Synchronized
    fun reconcile(incomingSignalIds: Collection<String>) {
        if (closed) return
        val incoming = incomingSignalIds.filter { it.isNotBlank() }.toSet()
        if (activeSignalId?.let(incoming::contains) == false) stopCycle()
        incoming.forEach(::accept)
    }

    @Synchronized
    fun accept(signalId: String): Boolean {
        check(!closed) { "Desktop signal attention coordinator is closed" }
        require(signalId.isNotBlank())
        if (!acceptedSignalIds.add(signalId)) return false
        stopCycle()
        activeSignalId = signalId
        val activeGeneration = ++generation
        val acceptedAtMillis = clockMillis()

        // Voice is paused before any beep is scheduled so speech and the alert do not overlap.
        pauseVoice()
        BeepOffsetsMillis.forEach { offset ->
            scheduled += scheduler.schedule(offset) {
                synchronized(this) {
                    if (
                        closed ||
                        generation != activeGeneration ||
                        activeSignalId != signalId
                    ) {
                        return@schedule
                    }
                    // Elapsed time plus one beep must fit before the pattern end; a task that runs
                    // 9,900 ms after acceptance would end at 10,060 and is skipped.
                    val playbackEnd = (clockMillis() - acceptedAtMillis)
                        .coerceAtLeast(0L) + BeepDurationMillis
                    if (playbackEnd > PatternEndMillis) return@schedule
                }
                // The beep plays outside the lock, and its failures are ignored.
                runCatching { backend.beep(BeepDurationMillis) }
            }
        }
        // At 10,000 ms a still-current cycle clears itself and drops its handles without closing
        // them.
        scheduled += scheduler.schedule(PatternEndMillis) {
            synchronized(this) {
                if (
                    !closed &&
                    generation == activeGeneration &&
                    activeSignalId == signalId
                ) {
                    activeSignalId = null
                    scheduled.clear()
                }
            }
        }
        return true
    }

    @Synchronized
    fun dismiss(signalId: String) {
        if (activeSignalId == signalId) stopCycle()
    }

    @Synchronized
    fun stopAndClear() {
        stopCycle()
        acceptedSignalIds.clear()
    }

    @Synchronized
    fun snapshot() = DesktopSignalAttentionSnapshot(
        activeSignalId = activeSignalId,
        acceptedSignalCount = acceptedSignalIds.size(),
        scheduledTaskCount = scheduled.size,
        closed = closed,
    )

    private fun stopCycle() {
        // Bumping the generation voids tasks that have already started; closing the handles
        // cancels the rest.
        generation += 1
        scheduled.forEach { it.close() }
        scheduled.clear()
        activeSignalId = null
    }

    // A second close returns early, and the scheduler is closed outside the lock.
    override fun close() {
        synchronized(this) {
            if (closed) return
            stopAndClear()
            closed = true
        }
        scheduler.close()
    }

    companion object {
        const val MaximumAlertWindowMillis = 10_000L
        const val PatternEndMillis = 10_000L
        const val BeepDurationMillis = 160L
        const val MaxRememberedSignalIds = 4_096
        internal val BeepOffsetsMillis = listOf(
            0L, 280L, 560L,
            1_560L, 1_840L, 2_120L,
            3_000L, 3_280L, 3_560L,
            4_560L, 4_840L, 5_120L,
            6_000L, 6_280L, 6_560L,
            7_560L, 7_840L, 8_120L,
        )

        init {
            // Checks the table at class load: 18 offsets, a gap after the first group of three,
            // and a last beep ending at 8,280 ms, within the 10,000 ms end.
            require(BeepOffsetsMillis.size == 3 * 6)
            require(BeepOffsetsMillis[2] < BeepOffsetsMillis[3])
            require(BeepOffsetsMillis.last() + BeepDurationMillis <= PatternEndMillis)
        }
    }
}
