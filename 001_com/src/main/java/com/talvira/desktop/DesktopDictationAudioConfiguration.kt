/*
 * Pairs an optional input mixer with a microphone sensitivity for dictation capture.
 */
package com.talvira.desktop

import javax.sound.sampled.Mixer

internal data class DesktopDictationAudioConfiguration(
    val mixer: Mixer.Info?,
    val sensitivity: DesktopMicrophoneSensitivity,
)
