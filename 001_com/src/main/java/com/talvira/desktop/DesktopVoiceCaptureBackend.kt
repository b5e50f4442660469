/*
 * Starts voice capture into target, limited by maxBytes, reports levels and failures through
 * callbacks, and returns a handle that controls it.
 */
package com.talvira.desktop

import java.nio.file.Path
import javax.sound.sampled.Mixer

internal interface DesktopVoiceCaptureBackend {
    fun open(
        mixer: Mixer.Info?,
        target: Path,
        maxBytes: Long,
        onLevel: (Float) -> Unit,
        onFailure: (String) -> Unit,
    ): DesktopVoiceCaptureHandle
}
