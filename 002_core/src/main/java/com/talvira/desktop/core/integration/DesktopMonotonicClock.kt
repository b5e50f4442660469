/*
 * Supplies a millisecond time reading, letting callers inject the clock.
 */
package com.talvira.desktop.core.integration

internal fun interface DesktopMonotonicClock {
    fun nowMillis(): Long
}
