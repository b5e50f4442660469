/*
 * Metadata for one finished voice recording; the optional fields stay null or empty when the
 * Opus/Ogg analysis is absent.
 */
package com.talvira.desktop

data class DesktopVoiceDraft(
    val ownerId: String,
    val durationMillis: Long,
    val byteCount: Long,
    val profile: String? = null,
    val contentSha256: String? = null,
    val waveform: List<Float> = emptyList(),
    val commandId: String? = null,
)
