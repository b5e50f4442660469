package com.talvira.desktop

internal data class DesktopUiPreferences(
    val themeMode: DesktopThemeMode = DesktopThemeMode.Light,
    val contactPaneWidthDp: Float = DEFAULT_CONTACT_PANE_WIDTH_DP,
    val messageTextScale: DesktopMessageTextScale = DesktopMessageTextScale.Minimum,
    val dictationLanguage: DesktopDictationLanguage = DesktopDictationLanguage.Auto,
) {
    /**
     * Only the pane width is corrected; every other field is copied unchanged.
     */
    fun sanitized(): DesktopUiPreferences =
        copy(contactPaneWidthDp = sanitizeContactPaneWidthDp(contactPaneWidthDp))
}
