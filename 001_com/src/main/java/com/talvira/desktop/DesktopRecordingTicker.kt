/*
 * Fun interface that starts a periodic callback and returns an AutoCloseable handle.
 */
package com.talvira.desktop

internal fun interface DesktopRecordingTicker {
    fun start(periodMillis: Long, onTick: () -> Unit): AutoCloseable
}
