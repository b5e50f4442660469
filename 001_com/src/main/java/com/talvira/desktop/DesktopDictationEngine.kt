/*
 * Declares a dictation engine that reports language availability, starts capture for an owner with
 * state and final-text callbacks, and stops; cancel defaults to stop.
 */
package com.talvira.desktop

/** Microphone-to-draft dictation engine. */
interface DesktopDictationEngine : AutoCloseable {
    val availability: DesktopDictationAvailability

    fun start(
        ownerId: String,
        language: DesktopDictationLanguage,
        onState: (DesktopDictationState) -> Unit,
        onFinalText: (ownerId: String, text: String) -> Unit,
    )

    fun stop()

    fun cancel() = stop()
}
