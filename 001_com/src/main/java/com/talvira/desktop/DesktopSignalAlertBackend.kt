package com.talvira.desktop

/**
 * Runs on the coordinator scheduler; [beep] receives only the fixed
 * [DesktopSignalAttentionCoordinator.BeepDurationMillis].
 */
internal fun interface DesktopSignalAlertBackend {
    /**
     * The coordinator wraps this in runCatching, so a throw loses only that beep.
     */
    fun beep(durationMillis: Long)
}
