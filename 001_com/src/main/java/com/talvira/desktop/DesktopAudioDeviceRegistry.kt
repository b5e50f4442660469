/*
 * Lists audio devices, maps a kind and key to a Java Sound mixer, and reports changes.
 */
package com.talvira.desktop

import javax.sound.sampled.Mixer

internal interface DesktopAudioDeviceRegistry : AutoCloseable {
    fun snapshot(): DesktopAudioDeviceSnapshot
    fun mixerInfo(kind: DesktopAudioDeviceKind, stableKey: String): Mixer.Info?
    fun start(onChanged: (DesktopAudioDeviceSnapshot) -> Unit): AutoCloseable
}
