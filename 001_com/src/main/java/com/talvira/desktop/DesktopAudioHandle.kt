/*
 * One open audio source with a position in milliseconds, playback controls and an optional failure
 * message.
 */
package com.talvira.desktop

internal interface DesktopAudioHandle : AutoCloseable {
    val positionMillis: Long
    val durationMillis: Long
    val failureMessage: String?
        get() = null
    fun start()
    fun pause()
    fun seek(positionMillis: Long)
}
