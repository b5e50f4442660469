/*
 * A snapshot of dictation status passed to listeners, whose defaults describe an idle, unavailable
 * state with no owner.
 */
package com.talvira.desktop

data class DesktopDictationState(
    val availability: DesktopDictationAvailability = DesktopDictationAvailability(false, false),
    val phase: DesktopDictationPhase = DesktopDictationPhase.Idle,
    val ownerId: String? = null,
    val language: DesktopDictationLanguage = DesktopDictationLanguage.Auto,
    val error: String? = null,
    val inputLevel: Float = 0f,
) {
    /**
     * Preparing, Listening and Processing count as active, while Idle and Failed do not.
     */
    val active: Boolean
        get() = phase in setOf(
            DesktopDictationPhase.Preparing,
            DesktopDictationPhase.Listening,
            DesktopDictationPhase.Processing,
        )
}
