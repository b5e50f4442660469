/*
 * Checks that notification settings saved through a file tied to a data root's storage binding
 * load back unchanged when the root is opened again, and that a binding for another channel can
 * neither read nor write that file. Opening the root twice over the same temporary directory
 * stands in for a restart.
 */
package com.talvira.desktop.attention

import com.talvira.desktop.BoundNotificationPrivacyFile
import com.talvira.desktop.DesktopNotificationSettings
import com.talvira.desktop.NotificationPrivacy
import com.talvira.desktop.NotificationPrivacyStorageException
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.IsolatedQaConfig
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class BoundNotificationPrivacyFileTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `settings survive a restart and another channel's file is refused`() {
        // Each call opens the root afresh over the same directory and the same isolated config, so
        // the second call sees only what the first left on disk.
        fun open() = BoundDesktopDataRoot.openIsolatedQa(dir, IsolatedQaConfig.create("http://127.0.0.1:8080"))
        val root = open()
        val saved = DesktopNotificationSettings(privacy = NotificationPrivacy.DecryptedPreview, signalsEnabled = false)
        BoundNotificationPrivacyFile(root.paths.notificationPreferences, root.storageBinding).save(saved)

        val reopened = open()
        assertEquals(saved, BoundNotificationPrivacyFile(reopened.paths.notificationPreferences, reopened.storageBinding).load())

        // Same file path, but the binding differs in its channel id alone, so any refusal comes
        // from the binding check.
        val foreign = BoundNotificationPrivacyFile(
            reopened.paths.notificationPreferences,
            reopened.storageBinding.copy(channelId = "another-channel"),
        )
        assertFailsWith<NotificationPrivacyStorageException> { foreign.load() }
        assertFailsWith<NotificationPrivacyStorageException> { foreign.save(DesktopNotificationSettings()) }
        // The refused save left the file as it was, so the owning binding still loads the settings
        // saved first.
        assertEquals(saved, BoundNotificationPrivacyFile(reopened.paths.notificationPreferences, reopened.storageBinding).load())
    }
}
