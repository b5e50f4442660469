/*
 * Pairs the current UI preferences with an optional message describing why persisting them failed.
 */
package com.talvira.desktop

internal data class DesktopUiPreferencePresentation(
    val preferences: DesktopUiPreferences,
    val persistenceError: String? = null,
)
