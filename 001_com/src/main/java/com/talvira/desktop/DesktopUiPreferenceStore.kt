/*
 * Hides where desktop UI preferences are kept behind load, save and clear operations, so the
 * storage can be swapped.
 */
package com.talvira.desktop

internal interface DesktopUiPreferenceStore {
    fun load(): DesktopUiPreferences

    fun save(value: DesktopUiPreferences)

    fun clear()
}
