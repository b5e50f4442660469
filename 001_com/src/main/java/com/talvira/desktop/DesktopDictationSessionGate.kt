/*
 * Lets only one dictation session run at a time, using atomic compare-and-set on the current slot.
 * begin claims the slot and reports Preparing. emit, emitListening and deliver pass on state or
 * text only while that session still holds the slot. requestStop marks the session as stopping and
 * reports Processing, after which listening updates are dropped. fail, complete and cancel free
 * the slot and send a closing state. Callers keep the returned Session and pass it back, so calls
 * for a session that has ended return false and do nothing.
 */
package com.talvira.desktop

import java.util.concurrent.atomic.AtomicReference

internal class DesktopDictationSessionGate(
    private val availability: DesktopDictationAvailability,
) {
    data class Session(
        val ownerId: String,
        val language: DesktopDictationLanguage,
        val onState: (DesktopDictationState) -> Unit,
        val onFinalText: (String, String) -> Unit,
    )

    /**
     * Holds the session that owns the gate, or null when it is free. Sessions are compared by
     * reference, so two equal Session values from separate begin calls stay distinct.
     */
    private val current = AtomicReference<Session?>(null)
    /**
     * Set by requestStop to the current session, which makes isListening false while processing
     * goes on.
     */
    private val stopRequested = AtomicReference<Session?>(null)

    fun begin(
        ownerId: String,
        language: DesktopDictationLanguage,
        onState: (DesktopDictationState) -> Unit,
        onFinalText: (String, String) -> Unit,
    ): Session? {
        val session = Session(ownerId, language, onState, onFinalText)
        /**
         * Returns null and changes nothing when another session already holds the gate.
         */
        if (!current.compareAndSet(null, session)) return null
        onState(
            DesktopDictationState(
                availability = availability,
                phase = DesktopDictationPhase.Preparing,
                ownerId = ownerId,
                language = language,
            )
        )
        return session
    }

    fun isCurrent(session: Session): Boolean =
        current.get() === session

    fun isListening(session: Session): Boolean =
        isCurrent(session) && stopRequested.get() !== session

    fun emit(
        session: Session,
        phase: DesktopDictationPhase,
    ): Boolean {
        if (!isCurrent(session)) return false
        session.onState(
            DesktopDictationState(
                availability = availability,
                phase = phase,
                ownerId = session.ownerId,
                language = session.language,
            )
        )
        return true
    }

    fun emitListening(
        session: Session,
        inputLevel: Float,
    ): Boolean {
        // After requestStop this drops level updates, while emit still reports other phases.
        if (!isListening(session)) return false
        session.onState(
            DesktopDictationState(
                availability = availability,
                phase = DesktopDictationPhase.Listening,
                ownerId = session.ownerId,
                language = session.language,
                inputLevel = inputLevel.coerceIn(0f, 1f),
            )
        )
        return true
    }

    fun deliver(
        session: Session,
        text: String,
    ): Boolean {
        // Blank text such as "  " returns false and leaves the session running.
        if (!isCurrent(session) || text.isBlank()) return false
        session.onFinalText(session.ownerId, text)
        return true
    }

    fun fail(
        session: Session,
        message: String,
    ): Boolean {
        if (!current.compareAndSet(session, null)) return false
        // Clears the stop marker only if it belongs to this session.
        stopRequested.compareAndSet(session, null)
        session.onState(
            DesktopDictationState(
                availability = availability,
                phase = DesktopDictationPhase.Failed,
                ownerId = session.ownerId,
                language = session.language,
                error = message,
            )
        )
        return true
    }

    fun complete(session: Session): Boolean {
        if (!current.compareAndSet(session, null)) return false
        stopRequested.compareAndSet(session, null)
        // Only availability and language are set, so the state falls back to Idle with no owner.
        session.onState(
            DesktopDictationState(
                availability = availability,
                language = session.language,
            )
        )
        return true
    }

    fun requestStop(): Session? {
        val session = current.get() ?: return null
        // A stop already requested for this session is reported again without a new state.
        if (!stopRequested.compareAndSet(null, session)) {
            // Returns null when the marker holds a different session.
            return session.takeIf { stopRequested.get() === it }
        }
        session.onState(
            DesktopDictationState(
                availability = availability,
                phase = DesktopDictationPhase.Processing,
                ownerId = session.ownerId,
                language = session.language,
            )
        )
        return session
    }

    fun cancel(): Session? {
        // Clears the slot whichever session holds it, unlike fail and complete, which must match.
        val session = current.getAndSet(null) ?: return null
        stopRequested.compareAndSet(session, null)
        session.onState(
            DesktopDictationState(
                availability = availability,
                language = session.language,
            )
        )
        return session
    }
}
