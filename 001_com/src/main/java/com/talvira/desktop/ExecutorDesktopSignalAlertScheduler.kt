/*
 * Runs delayed signal-alert callbacks on one named daemon thread and returns a handle that cancels
 * the pending run. Closing stops the thread and drops queued alerts.
 */
package com.talvira.desktop

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/** Schedules signal alerts on a single daemon thread; cancelled alerts are removed from the queue. */
internal class ExecutorDesktopSignalAlertScheduler(
    private val executor: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(
        1,
        ThreadFactory { runnable -> Thread(runnable, "talvira-desktop-signal-alert").apply { isDaemon = true } },
    ).apply {
        removeOnCancelPolicy = true
        // After shutdown, delayed alerts that are not yet due are discarded instead of still
        // firing.
        executeExistingDelayedTasksAfterShutdownPolicy = false
        continueExistingPeriodicTasksAfterShutdownPolicy = false
    },
) : DesktopSignalAlertScheduler {
    override fun schedule(delayMillis: Long, block: () -> Unit): DesktopSignalAlertCancellation {
        // A negative delay is clamped to zero, so the alert runs as soon as the thread is free.
        val future = executor.schedule(Runnable(block), delayMillis.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        return DesktopSignalAlertCancellation { future.cancel(false) }
    }

    override fun close() {
        executor.shutdownNow()
    }
}
