/*
 * Signals that an assembled realtime message has passed its character bound.
 */
package com.talvira.desktop.core.integration

internal class QaRealtimeMessageTooLargeException :
    IllegalArgumentException("Realtime message exceeds its character bound")
