/*
 * Runs recording ticks at a fixed rate on the given executor.
 */
package com.talvira.desktop

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class ExecutorDesktopRecordingTicker(
    private val scheduler: ScheduledExecutorService,
) : DesktopRecordingTicker {
    override fun start(periodMillis: Long, onTick: () -> Unit): AutoCloseable {
        // The first tick waits one full period.
        val future = scheduler.scheduleAtFixedRate(
            { onTick() },
            periodMillis,
            periodMillis,
            TimeUnit.MILLISECONDS,
        )
        // cancel(false) lets a tick that is already running finish instead of interrupting it.
        return AutoCloseable { future.cancel(false) }
    }
}
