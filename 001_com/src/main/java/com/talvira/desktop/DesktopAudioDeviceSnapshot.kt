/*
 * Pairs the capture and playback device lists taken at one moment.
 */
package com.talvira.desktop

internal data class DesktopAudioDeviceSnapshot(
    val capture: List<DesktopAudioDevice>,
    val playback: List<DesktopAudioDevice>,
)
