package com.talvira.desktop

/** Schedules a local attention timeout action after the given delay. */
internal fun interface DesktopAttentionTimeoutScheduler {
    /**
     * The returned handle is the only way to withdraw the action.
     */
    fun schedule(delayMillis: Long, action: () -> Unit): DesktopAttentionTimeoutHandle
}
