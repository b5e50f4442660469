package com.talvira.desktop

/**
 * The mapping below sets explanation only when playable is false. Playable formats leave it null.
 */
internal data class DesktopVoicePlaybackCompatibility(
    val playable: Boolean,
    val explanation: String? = null,
)
