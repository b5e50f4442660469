/*
 * Tracks a single active capture under one lock, so activate, stop and release never interleave.
 * activate records the candidate before opening it, so a failure in open or start still finds it
 * active, and it closes the candidate before rethrowing any error.
 */
package com.talvira.desktop

/**
 * Serializes opening, starting and closing a capture with stop and release.
 *
 * activate() closes the capture before returning false when [permitted] turns
 * false after open or start.
 */
internal class DesktopDictationCaptureLifecycle<T>(
    private val closeCapture: (T) -> Unit,
) {
    private val lock = Any()
    private var active: T? = null

    fun activate(
        candidate: T,
        permitted: () -> Boolean,
        open: (T) -> Unit,
        start: (T) -> Unit,
    ): Boolean =
        synchronized(lock) {
            if (!permitted()) return@synchronized false
            active = candidate
            try {
                open(candidate)
                if (!permitted()) {
                    closeActive(candidate)
                    return@synchronized false
                }
                start(candidate)
                if (!permitted()) {
                    closeActive(candidate)
                    false
                } else {
                    true
                }
            } catch (error: Throwable) {
                closeActive(candidate)
                throw error
            }
        }

    fun stop() =
        synchronized(lock) {
            active?.let(::closeActive)
        }

    fun release(candidate: T) =
        synchronized(lock) {
            if (active === candidate) {
                closeActive(candidate)
            } else {
                // A capture that is no longer the active one is still closed, with errors ignored,
                // so releasing a superseded capture does not leave it open.
                runCatching { closeCapture(candidate) }
            }
        }

    private fun closeActive(candidate: T) {
        // The identity check keeps a newer active capture recorded when an older one is closed;
        // closeCapture failures are swallowed.
        if (active === candidate) active = null
        runCatching { closeCapture(candidate) }
    }
}
