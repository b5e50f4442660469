/*
 * Tells capture devices from playback devices in device records and lookups.
 */
package com.talvira.desktop

internal enum class DesktopAudioDeviceKind {
    Capture,
    Playback,
}
