/*
 * Starts playback on an optional mixer, reports a Boolean through onFinished, and returns a
 * closeable handle.
 */
package com.talvira.desktop

import javax.sound.sampled.Mixer

internal fun interface DesktopOutputTestBackend {
    fun play(
        mixer: Mixer.Info?,
        onFinished: (Boolean) -> Unit,
    ): AutoCloseable
}
