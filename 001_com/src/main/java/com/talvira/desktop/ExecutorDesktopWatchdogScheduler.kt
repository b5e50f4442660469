/*
 * Adapts a caller-supplied scheduled executor to the watchdog timer interface and returns an
 * AutoCloseable that cancels the pending task.
 */
package com.talvira.desktop

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Desktop timer adapter backed by a scheduled executor. */
internal class ExecutorDesktopWatchdogScheduler(
    private val executor: ScheduledExecutorService,
) : DesktopWatchdogScheduler {
    override fun schedule(delayMillis: Long, task: () -> Unit): AutoCloseable {
        val future = executor.schedule(Runnable(task), delayMillis, TimeUnit.MILLISECONDS)
        // Closing cancels without interrupting a task that has already started.
        return AutoCloseable { future.cancel(false) }
    }
}
