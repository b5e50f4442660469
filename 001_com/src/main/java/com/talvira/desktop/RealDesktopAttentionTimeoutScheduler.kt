/*
 * Runs delayed actions on one shared background thread and returns handles that cancel them.
 */
package com.talvira.desktop

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object RealDesktopAttentionTimeoutScheduler : DesktopAttentionTimeoutScheduler {
    private val executor =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "talvira-taskbar-attention-timeout").apply {
                // Daemon, so a pending timeout never keeps the JVM alive.
                isDaemon = true
            }
        }

    override fun schedule(delayMillis: Long, action: () -> Unit): DesktopAttentionTimeoutHandle {
        val future = executor.schedule(Runnable { action() }, delayMillis, TimeUnit.MILLISECONDS)
        // cancel(false) skips an action that has not started but does not interrupt one already
        // running.
        return DesktopAttentionTimeoutHandle { future.cancel(false) }
    }
}
