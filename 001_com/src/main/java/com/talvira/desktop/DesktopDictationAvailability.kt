/*
 * Records Russian and English dictation availability; Auto is supported only when both are true,
 * so russian=true with english=false rejects Auto.
 */
package com.talvira.desktop

data class DesktopDictationAvailability(
    val russian: Boolean,
    val english: Boolean,
) {
    fun supports(language: DesktopDictationLanguage): Boolean =
        when (language) {
            DesktopDictationLanguage.Auto -> russian && english
            DesktopDictationLanguage.Russian -> russian
            DesktopDictationLanguage.English -> english
        }
}
