/*
 * Round-trips UI preferences through the file store across two separate openings of the same
 * isolated QA data root. The second store reads with the reopened root's storage binding. Equality
 * therefore shows that theme, pane width and text scale are written to disk and accepted after
 * reopening.
 */
package com.talvira.desktop.storage

import com.talvira.desktop.DesktopMessageTextScale
import com.talvira.desktop.DesktopThemeMode
import com.talvira.desktop.DesktopUiPreferences
import com.talvira.desktop.FileDesktopUiPreferenceStore
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.IsolatedQaConfig
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class DesktopUiPreferenceStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `theme, text size and pane width survive a restart`() {
        val root = BoundDesktopDataRoot.openIsolatedQa(dir, IsolatedQaConfig.create("http://127.0.0.1:8080"))
        val saved = DesktopUiPreferences(
            themeMode = DesktopThemeMode.Dark,
            contactPaneWidthDp = 512f,
            messageTextScale = DesktopMessageTextScale.Large,
        )
        FileDesktopUiPreferenceStore(root.paths.uiPreferences, root.storageBinding).save(saved)

        // Reopening with the same directory and base URL must give a binding that the saved file
        // still matches.
        val reopened = BoundDesktopDataRoot.openIsolatedQa(dir, IsolatedQaConfig.create("http://127.0.0.1:8080"))
        assertEquals(saved, FileDesktopUiPreferenceStore(reopened.paths.uiPreferences, reopened.storageBinding).load())
    }
}
