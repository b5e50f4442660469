/*
 * Holds desktop UI preferences with their defaults and keeps the contact pane width inside the 320
 * to 720 dp range.
 */
package com.talvira.desktop

internal data class DesktopUiPreferences(
    val themeMode: DesktopThemeMode = DesktopThemeMode.Light,
    val contactPaneWidthDp: Float = DEFAULT_CONTACT_PANE_WIDTH_DP,
    val messageTextScale: DesktopMessageTextScale = DesktopMessageTextScale.Minimum,
    val dictationLanguage: DesktopDictationLanguage = DesktopDictationLanguage.Auto,
) {
    /**
     * Only the pane width is corrected: 900f becomes 720f and 100f becomes 320f, while theme, text
     * scale and dictation language pass through unchanged.
     */
    fun sanitized(): DesktopUiPreferences =
        copy(contactPaneWidthDp = sanitizeContactPaneWidthDp(contactPaneWidthDp))
}

internal const val MIN_CONTACT_PANE_WIDTH_DP = 320f

/**
 * The default sits inside the min and max range, so falling back to it still yields a valid width.
 */
internal const val DEFAULT_CONTACT_PANE_WIDTH_DP = 448f

internal const val MAX_CONTACT_PANE_WIDTH_DP = 720f

/**
 * Keeps the contact pane width inside its allowed range; non-finite values
 * fall back to the default width.
 */
internal fun sanitizeContactPaneWidthDp(value: Float): Float =
    if (value.isFinite()) {
        // coerceIn needs min not above max, which 320f and 720f satisfy; NaN and infinities never
        // reach this line because isFinite rejects them first.
        value.coerceIn(MIN_CONTACT_PANE_WIDTH_DP, MAX_CONTACT_PANE_WIDTH_DP)
    } else {
        DEFAULT_CONTACT_PANE_WIDTH_DP
    }
