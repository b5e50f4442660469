/*
 * Drives a self-rescheduling timer: start schedules one callback, and each callback runs onTick
 * and then schedules the next, so at most one callback is pending at a time. All state is guarded
 * by the instance monitor. A generation counter ties each callback to the schedule that created
 * it, and setForeground restarts the wait at the new delay.
 */
package com.talvira.desktop

/**
 * Runs [onTick] repeatedly through [scheduler], using the foreground or
 * background delay.
 *
 * Stopping or switching the cadence invalidates any pending callback before it
 * can start work.
 */
internal class DesktopDeltaSyncWatchdog(
    private val scheduler: DesktopWatchdogScheduler,
    private val onTick: () -> Unit,
    private val foregroundDelayMillis: Long = ForegroundDelayMillis,
    private val backgroundDelayMillis: Long = BackgroundDelayMillis,
) : AutoCloseable {
    private var running = false
    private var foreground = true
    private var scheduled: AutoCloseable? = null
    /**
     * Incremented on every schedule and every cancel; a callback whose captured token no longer
     * matches is stale.
     */
    private var generation = 0L
    private var tickCount = 0L
    private var nextDelayMillis: Long? = null

    /** Idempotently starts the tick loop. */
    @Synchronized
    fun start() {
        if (running) return
        running = true
        scheduleLocked()
    }

    @Synchronized
    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        if (!running) return
        cancelLocked()
        scheduleLocked()
    }

    /** Cancels work without erasing the foreground/background cadence. */
    @Synchronized
    fun stop() {
        if (!running && scheduled == null) return
        running = false
        cancelLocked()
    }

    @Synchronized
    fun snapshot(): DesktopDeltaSyncWatchdogSnapshot =
        DesktopDeltaSyncWatchdogSnapshot(
            running = running,
            foreground = foreground,
            scheduledTaskCount = if (scheduled == null) 0 else 1,
            tickCount = tickCount,
            nextDelayMillis = nextDelayMillis,
        )

    override fun close() = stop()

    @Synchronized
    private fun scheduleLocked() {
        if (!running || scheduled != null) return
        val token = ++generation
        // With the defaults, ticks come every 15 000 ms in the foreground and every 60 000 ms in
        // the background; a cadence switch restarts the wait from zero.
        val delay = if (foreground) foregroundDelayMillis else backgroundDelayMillis
        nextDelayMillis = delay
        scheduled =
            scheduler.schedule(delay) {
                synchronized(this) {
                    // A callback that fires after stop or a cadence switch sees a newer generation
                    // and returns without ticking or rescheduling.
                    if (!running || token != generation) return@schedule
                    scheduled = null
                    nextDelayMillis = null
                    ++tickCount
                }
                // onTick runs outside the monitor so stop and setForeground are not blocked during
                // it; finally reschedules even if onTick throws, unless something cancelled
                // meanwhile.
                try {
                    onTick()
                } finally {
                    synchronized(this) {
                        if (running && token == generation) scheduleLocked()
                    }
                }
            }
    }

    @Synchronized
    private fun cancelLocked() {
        ++generation
        scheduled?.close()
        scheduled = null
        nextDelayMillis = null
    }

    companion object {
        const val ForegroundDelayMillis = 15_000L
        const val BackgroundDelayMillis = 60_000L
    }
}
