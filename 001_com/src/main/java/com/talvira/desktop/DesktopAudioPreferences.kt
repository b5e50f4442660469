/*
 * Groups the chosen capture and playback device keys with microphone sensitivity, each with a
 * constructor default.
 */
package com.talvira.desktop

data class DesktopAudioPreferences(
    val captureKey: String = "system-default",
    val playbackKey: String = "system-default",
    val microphoneSensitivity: DesktopMicrophoneSensitivity = DesktopMicrophoneSensitivity(),
)
