/*
 * Snapshot of one language's model: where it is stored, its phase, byte progress and error.
 * installed is true unless storage is Missing.
 */
package com.talvira.desktop

data class DesktopDictationModelItemState(
    val language: DesktopDictationModelLanguage,
    val storage: DesktopDictationModelStorage = DesktopDictationModelStorage.Missing,
    val phase: DesktopDictationModelPhase = DesktopDictationModelPhase.Idle,
    val bytesCompleted: Long = 0L,
    val byteLength: Long? = null,
    val error: String? = null
) {
    val installed: Boolean get() = storage != DesktopDictationModelStorage.Missing
}
