/*
 * Carries a recorded voice clip's playback id, file path, duration in milliseconds and waveform.
 */
package com.talvira.desktop

import java.nio.file.Path

internal data class DesktopVoicePreview(
    val playbackId: String,
    val path: Path,
    val durationMillis: Long,
    val waveform: List<Float>,
)
