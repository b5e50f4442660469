package com.talvira.desktop

/** Cancels a scheduled local attention timeout. */
internal fun interface DesktopAttentionTimeoutHandle {
    /**
     * As a fun interface, any lambda can serve as the handle.
     */
    fun cancel()
}
