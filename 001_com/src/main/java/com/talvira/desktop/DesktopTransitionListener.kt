/*
 * Receives desktop transition callbacks: system resume, network availability changes and clock
 * pulses.
 */
package com.talvira.desktop

interface DesktopTransitionListener {
    fun onSystemResume()

    fun onNetworkAvailabilityChanged(available: Boolean)

    fun onClockPulse()
}
