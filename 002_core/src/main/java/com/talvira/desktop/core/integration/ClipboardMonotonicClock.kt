/*
 * Supplies millisecond readings, and a lambda can implement it.
 */
package com.talvira.desktop.core.integration

fun interface ClipboardMonotonicClock {
    fun nowMillis(): Long
}
