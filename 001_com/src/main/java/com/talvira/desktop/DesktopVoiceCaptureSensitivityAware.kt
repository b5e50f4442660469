/*
 * Lets a capture component take a new microphone sensitivity setting.
 */
package com.talvira.desktop

internal interface DesktopVoiceCaptureSensitivityAware {
    fun updateSensitivity(value: DesktopMicrophoneSensitivity)
}
