package com.talvira.desktop.voice

import com.talvira.desktop.DesktopAudioPreferenceStorageException
import com.talvira.desktop.DesktopAudioPreferences
import com.talvira.desktop.DesktopMicrophoneSensitivity
import com.talvira.desktop.DesktopMicrophoneSensitivityMode
import com.talvira.desktop.FileDesktopAudioPreferenceStore
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.IsolatedQaConfig
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class FileDesktopAudioPreferenceStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `devices and sensitivity survive a restart and stay bound to their channel`() {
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
            FileDesktopAudioPreferenceStore(reopened.paths.audioPreferences, reopened.storageBinding.copy(channelId = "other")).load()
        }
    }
}
