/*
 * Decides when to ask for session recovery after system resume, network return or a long gap
 * between clock pulses, and reports network loss. State changes happen under the object's monitor,
 * while callbacks run outside it. Only one recovery is pending at a time: requestRecovery sets the
 * flag, and onAuthenticatedSync or ending the session clears it.
 */
package com.talvira.desktop.core.integration

internal class DesktopRecoveryCoordinator(
    private val clock: DesktopMonotonicClock = DesktopMonotonicClock { System.nanoTime() / 1_000_000L },
    private val largeGapMillis: Long = 30_000,
    private val onRecoveryRequested: (DesktopRecoveryTrigger) -> Unit,
    private val onNetworkUnavailable: () -> Unit = {},
) {
    private var sessionActive = false
    private var recoveryPending = false
    private var networkAvailable: Boolean? = null
    private var lastPulseMillis = clock.nowMillis()

    init {
        require(largeGapMillis > 0) { "Large-gap threshold must be positive" }
    }

    @Synchronized
    fun setSessionActive(active: Boolean) {
        sessionActive = active
        if (!active) recoveryPending = false
        lastPulseMillis = clock.nowMillis()
    }

    fun onSystemResume() = requestRecovery(DesktopRecoveryTrigger.SystemResume)

    fun onNetworkAvailabilityChanged(available: Boolean): Boolean {
        val shouldRecover: Boolean
        val shouldReportUnavailable: Boolean
        synchronized(this) {
            val previous = networkAvailable
            networkAvailable = available
            // Recovery needs a known false-to-true change; the first report (previous null) never
            // triggers it. Loss is reported on a first false or a true-to-false change, only while
            // a session is active.
            shouldRecover = available && previous == false
            shouldReportUnavailable = !available && previous != false && sessionActive
        }
        if (shouldReportUnavailable) onNetworkUnavailable()
        return shouldRecover && requestRecovery(DesktopRecoveryTrigger.NetworkReturned)
    }

    fun onClockPulse(): Boolean {
        // Example: pulses at 1,000 and 32,000 ms give a 31,000 ms gap, at least 30,000, so
        // recovery is requested. Every pulse resets the baseline, even with no session.
        val largeGap = synchronized(this) {
            val now = clock.nowMillis()
            val elapsed = now - lastPulseMillis
            lastPulseMillis = now
            elapsed >= largeGapMillis
        }
        return largeGap && requestRecovery(DesktopRecoveryTrigger.LargeClockGap)
    }

    @Synchronized
    fun onAuthenticatedSync() {
        recoveryPending = false
        lastPulseMillis = clock.nowMillis()
    }

    @Synchronized
    fun isRecoveryPending(): Boolean = recoveryPending

    private fun requestRecovery(trigger: DesktopRecoveryTrigger): Boolean {
        synchronized(this) {
            if (!sessionActive || recoveryPending) return false
            recoveryPending = true
        }
        return try {
            onRecoveryRequested(trigger)
            true
        } catch (error: Throwable) {
            synchronized(this) { recoveryPending = false }
            throw error
        }
    }
}
