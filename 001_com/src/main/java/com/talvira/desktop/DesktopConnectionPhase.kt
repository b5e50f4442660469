/*
 * Enumerates six connection states, from signed out to invalid credential.
 */
package com.talvira.desktop

internal enum class DesktopConnectionPhase {
    SignedOut,
    Connecting,
    Connected,
    Reconnecting,
    Offline,
    InvalidCredential
}
