/*
 * Holds an audio item's playback position, duration and playing flag, and derives a progress
 * fraction from them.
 */
package com.talvira.desktop

data class DesktopAudioItemState(
    val positionMillis: Long = 0L,
    val durationMillis: Long = 0L,
    val playing: Boolean = false,
) {
    /**
     * Returns 0 when the duration is zero or negative; otherwise position over duration, clamped,
     * so 1500 of 1000 gives 1.
     */
    val progress: Float
        get() = if (durationMillis <= 0L) 0f else (positionMillis.toDouble() / durationMillis).coerceIn(0.0, 1.0).toFloat()
}
