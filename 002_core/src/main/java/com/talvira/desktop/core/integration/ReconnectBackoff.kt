/*
 * Hands out growing retry delays from one synchronized counter, which reset() returns to the first
 * delay.
 */
package com.talvira.desktop.core.integration

class ReconnectBackoff {
    private var attempt: Int = 0

    // Exponential delay: 1, 2, 4, 8, 16, then capped at 30 seconds.
    @Synchronized
    fun nextDelaySeconds(): Long {
        // Capping the shift at 5 keeps it from overflowing as attempt grows: 1 shl 5 = 32, trimmed
        // to 30.
        val delay = (1L shl attempt.coerceAtMost(5)).coerceAtMost(30)
        attempt += 1
        return delay
    }

    @Synchronized
    fun reset() {
        attempt = 0
    }
}
