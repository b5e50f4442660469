/*
 * Holds a finished capture's byte count and its duration in milliseconds.
 */
package com.talvira.desktop

internal data class DesktopVoiceCaptureResult(
    val byteCount: Long,
    val durationMillis: Long,
)
