/*
 * Copies a recovery code to the clipboard and later clears it, but only while the clipboard still
 * holds that exact text. Each successful copy bumps a generation counter and schedules an expiry
 * carrying it. Expiry, manual clearing and close all lead to clearIfStillOwned, which ignores
 * stale generations. Members are synchronized, so scheduler and caller threads never interleave.
 * Outcomes go to onState rather than exceptions, except for blank input.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.AwtTextClipboardAccess
import java.awt.HeadlessException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class SafeRecoveryClipboard(
    private val access: TextClipboardAccess = AwtTextClipboardAccess(),
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talvira-recovery-clipboard").apply { isDaemon = true }
    },
    private val ttlSeconds: Long = 60L,
    private val clock: ClipboardMonotonicClock = ClipboardMonotonicClock { System.nanoTime() / 1_000_000L },
    private val onState: (RecoveryClipboardState) -> Unit = {},
) : AutoCloseable {
    // Incremented only after a successful write; scheduled tasks compare against it, so a newer
    // copy invalidates older expiries.
    private var generation = 0L
    private var ownedValue: String? = null
    private var expiresAtMillis = 0L
    private var expiryFuture: ScheduledFuture<*>? = null
    private var closed = false

    init {
        require(ttlSeconds > 0L) { "Clipboard lifetime must be positive" }
    }

    @Synchronized
    fun copyExplicitly(value: CharSequence): Boolean {
        require(value.isNotBlank()) { "Recovery code cannot be blank" }
        if (closed) {
            onState(RecoveryClipboardState.Unavailable)
            return false
        }
        val text = value.toString()
        try {
            access.writeText(text)
        } catch (error: Throwable) {
            onState(classify(error))
            return false
        }
        // The old timer is cancelled only after the new write succeeds, so a failed write leaves
        // the earlier value's expiry intact.
        expiryFuture?.cancel(false)
        val scheduledGeneration = ++generation
        ownedValue = text
        expiresAtMillis = clock.nowMillis() + TimeUnit.SECONDS.toMillis(ttlSeconds)
        return try {
            scheduleExpiry(scheduledGeneration, ttlSeconds, TimeUnit.SECONDS)
            onState(RecoveryClipboardState.Copied)
            true
        } catch (error: Throwable) {
            // If scheduling throws, the freshly written value is cleared at once without a Cleared
            // event, and only the failure is reported.
            clearIfStillOwned(scheduledGeneration, emitSuccessState = false)
            onState(classify(error))
            false
        }
    }

    @Synchronized
    fun clearNowIfStillOwned() {
        expiryFuture?.cancel(false)
        expiryFuture = null
        // Passing the current generation clears whatever is still owned, whichever copy it came
        // from.
        clearIfStillOwned(generation)
    }

    @Synchronized
    internal fun hasOwnedValueForTest(): Boolean = ownedValue != null

    @Synchronized
    private fun scheduleExpiry(expectedGeneration: Long, delay: Long, unit: TimeUnit) {
        expiryFuture = scheduler.schedule(
            {
                expire(expectedGeneration)
            },
            delay,
            unit,
        )
    }

    @Synchronized
    private fun expire(expectedGeneration: Long) {
        // Example: copy A gets generation 1 and copy B gets 2; if A's task still runs, it stops
        // here and leaves B's timer in charge.
        if (expectedGeneration != generation || ownedValue == null || closed) return
        // The scheduler may fire early relative to the monotonic clock; reschedule for the remainder.
        val remainingMillis = expiresAtMillis - clock.nowMillis()
        if (remainingMillis > 0L) {
            scheduleExpiry(expectedGeneration, remainingMillis, TimeUnit.MILLISECONDS)
            return
        }
        expiryFuture = null
        clearIfStillOwned(expectedGeneration)
    }

    @Synchronized
    private fun clearIfStillOwned(expectedGeneration: Long, emitSuccessState: Boolean = true) {
        val expected = ownedValue ?: return
        if (expectedGeneration != generation) return
        try {
            val current = access.readText()
            // A value the user copied since then differs from the stored text and is left
            // untouched.
            if (current == expected) {
                access.writeText("")
                if (emitSuccessState) onState(RecoveryClipboardState.Cleared)
            } else if (emitSuccessState) {
                onState(RecoveryClipboardState.PreservedUserValue)
            }
        } catch (error: Throwable) {
            // Re-read the clipboard to see whether the value is gone or was replaced despite the failure.
            val observed = runCatching { access.readText() }
            when {
                // A failed write followed by an empty or null clipboard still counts as cleared.
                // Only an unreadable or unchanged clipboard reports the error, and it does so even
                // when success events are suppressed.
                observed.isSuccess && observed.getOrNull().isNullOrEmpty() -> {
                    if (emitSuccessState) onState(RecoveryClipboardState.Cleared)
                }
                observed.isSuccess && observed.getOrNull() != expected -> {
                    if (emitSuccessState) onState(RecoveryClipboardState.PreservedUserValue)
                }
                else -> onState(classify(error))
            }
        } finally {
            // Ownership is dropped even after a failure, so no later expiry or close retries the
            // clear.
            ownedValue = null
            expiresAtMillis = 0L
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        clearNowIfStillOwned()
        closed = true
        // Pending expiries are discarded, which loses nothing because ownership was released just
        // above.
        scheduler.shutdownNow()
    }

    // AWT clipboards throw IllegalStateException while another application holds them, hence Busy
    // rather than Failed.
    private fun classify(error: Throwable): RecoveryClipboardState = when (error) {
        is HeadlessException,
        is UnsupportedOperationException,
        is SecurityException,
        -> RecoveryClipboardState.Unavailable
        is IllegalStateException -> RecoveryClipboardState.Busy
        else -> RecoveryClipboardState.Failed
    }
}
