/*
 * Contract for a realtime link opened with a session reference that exposes its current state.
 */
package com.talvira.desktop.core

interface RealtimeConnection {
    val state: RealtimeState
    suspend fun connect(session: SessionReference)
    suspend fun disconnect()
}
