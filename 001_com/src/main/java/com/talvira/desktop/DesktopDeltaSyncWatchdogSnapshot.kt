package com.talvira.desktop

/**
 * Watchdog state copied under its lock; scheduledTaskCount is only 0 or 1.
 */
data class DesktopDeltaSyncWatchdogSnapshot(
    val running: Boolean,
    val foreground: Boolean,
    val scheduledTaskCount: Int,
    val tickCount: Long,
    val nextDelayMillis: Long?,
)
