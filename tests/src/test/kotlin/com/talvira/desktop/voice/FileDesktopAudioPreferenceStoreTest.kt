/*
 * Covers how audio preferences are stored and how the device registry delivers changes. The first
 * test saves capture and playback choices with a manual sensitivity, reopens the data root and
 * loads them back. It then shows that a binding with a different channel id cannot load the file.
 * The second test feeds the registry from an AtomicReference snapshot polled every 10 ms and
 * checks that two subscribers both see a newly added microphone.
 */
package com.talvira.desktop.voice

import com.talvira.desktop.DesktopAudioDevice
import com.talvira.desktop.DesktopAudioDeviceKind
import com.talvira.desktop.DesktopAudioDeviceSnapshot
import com.talvira.desktop.DesktopAudioPreferenceStorageException
import com.talvira.desktop.DesktopAudioPreferences
import com.talvira.desktop.DesktopMicrophoneSensitivity
import com.talvira.desktop.DesktopMicrophoneSensitivityMode
import com.talvira.desktop.FileDesktopAudioPreferenceStore
import com.talvira.desktop.JavaSoundDesktopAudioDeviceRegistry
import com.talvira.desktop.core.eventually
import com.talvira.desktop.defaultSnapshot
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.IsolatedQaConfig
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class FileDesktopAudioPreferenceStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `devices and sensitivity survive a restart and stay bound to their channel`() {
        // Each call opens the same directory with the same config, the way a restart would.
        fun open() = BoundDesktopDataRoot.openIsolatedQa(dir, IsolatedQaConfig.create("http://127.0.0.1:8080"))
        val root = open()
        val saved = DesktopAudioPreferences(
            captureKey = "local-" + "a1".repeat(16),
            playbackKey = "system-default",
            microphoneSensitivity = DesktopMicrophoneSensitivity(DesktopMicrophoneSensitivityMode.Manual, 73),
        )
        FileDesktopAudioPreferenceStore(root.paths.audioPreferences, root.storageBinding).save(saved)

        val reopened = open()
        assertEquals(saved, FileDesktopAudioPreferenceStore(reopened.paths.audioPreferences, reopened.storageBinding).load())
        assertFailsWith<DesktopAudioPreferenceStorageException> {
            // Only the channel id differs from the valid binding, and the load throws a storage
            // exception instead of returning the saved values.
            FileDesktopAudioPreferenceStore(reopened.paths.audioPreferences, reopened.storageBinding.copy(channelId = "other")).load()
        }
    }

    @Test
    fun `a plugged-in microphone reaches every device subscription`() {
        val devices = AtomicReference(defaultSnapshot())
        // Both poll intervals are 10 ms, and snapshotLoader reads the reference, so a swapped
        // snapshot is seen on a later poll.
        val registry = JavaSoundDesktopAudioDeviceRegistry(fastPollMillis = 10, stablePollMillis = 10, snapshotLoader = devices::get)
        val seen = List(2) { CopyOnWriteArrayList<DesktopAudioDeviceSnapshot>() }
        // Registers one callback per list and keeps each returned handle so it can be closed
        // later.
        val subscriptions = seen.map { list -> registry.start { list += it } }
        val microphone = DesktopAudioDevice("local-" + "b2".repeat(16), "USB", DesktopAudioDeviceKind.Capture)
        // Swapping the snapshot is the only device change; no audio hardware is involved.
        devices.updateAndGet { it.copy(capture = it.capture + microphone) }
        // Waits until every subscriber's latest snapshot includes the microphone; a list that is
        // still empty counts as not yet.
        eventually { seen.all { microphone in it.lastOrNull()?.capture.orEmpty() } }
        // Each subscription is closed once both lists have seen the device.
        subscriptions.forEach { it.close() }
    }
}
