/*
 * Immutable record of one audio device: its key, shown name, kind and default flag.
 */
package com.talvira.desktop

internal data class DesktopAudioDevice(
    val stableKey: String,
    val displayName: String,
    val kind: DesktopAudioDeviceKind,
    val systemDefault: Boolean = false,
)
