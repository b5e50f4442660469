package com.talvira.desktop

import java.nio.file.Path

/** Opens an audio handle for a local file; [onEnded] runs when it ends. */
internal fun interface DesktopAudioBackend {
    /**
     * onEnded is the only end-of-playback signal this interface exposes.
     */
    fun open(path: Path, onEnded: () -> Unit): DesktopAudioHandle
}
