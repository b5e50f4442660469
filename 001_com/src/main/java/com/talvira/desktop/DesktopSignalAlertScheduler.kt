package com.talvira.desktop

/** One scheduler owns both beep and stop so the full window has a single authority. */
internal interface DesktopSignalAlertScheduler : AutoCloseable {
    /**
     * The coordinator closes this once, outside its lock, after cancelling every task.
     */
    fun schedule(delayMillis: Long, block: () -> Unit): DesktopSignalAlertCancellation
}
