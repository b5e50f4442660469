package com.talvira.desktop

import javax.sound.sampled.Mixer

/**
 * Engines that support audio settings expose this optional capability.
 */
interface DesktopDictationAudioConfigurationAware {
    /**
     * Mixer may be null; both settings always arrive together in one call.
     */
    fun updateAudioConfiguration(
        mixer: Mixer.Info?,
        sensitivity: DesktopMicrophoneSensitivity,
    )
}
