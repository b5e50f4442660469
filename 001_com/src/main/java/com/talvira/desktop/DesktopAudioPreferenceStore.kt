/*
 * A contract for reading and writing the whole audio preference set at once.
 */
package com.talvira.desktop

interface DesktopAudioPreferenceStore {
    fun load(): DesktopAudioPreferences
    fun save(value: DesktopAudioPreferences)
}
