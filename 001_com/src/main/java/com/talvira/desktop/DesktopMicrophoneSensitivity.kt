/*
 * Holds the microphone mode and manual percent. sanitized clamps the percent into 0..100 and keeps
 * the mode.
 */
package com.talvira.desktop

data class DesktopMicrophoneSensitivity(
    val mode: DesktopMicrophoneSensitivityMode = DesktopMicrophoneSensitivityMode.Automatic,
    val manualPercent: Int = 50,
) {
    fun sanitized(): DesktopMicrophoneSensitivity = copy(manualPercent = manualPercent.coerceIn(0, 100))
}
