/*
 * UI tests of the shell composable, driven through test tags, with no active session and a QA
 * runtime channel. Each test shows the shell with preferences held in compose state and seeded
 * from the field saved. onPreferencesChange writes each change both to that state and to saved, so
 * assertions read saved after waitForIdle.
 */
package com.talvira.desktop.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import com.talvira.desktop.DesktopConnectionState
import com.talvira.desktop.DesktopMessageTextScale
import com.talvira.desktop.DesktopShell
import com.talvira.desktop.DesktopThemeMode
import com.talvira.desktop.DesktopUiPreferences
import com.talvira.desktop.core.integration.DesktopRuntimeChannel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class, ExperimentalComposeUiApi::class)
class DesktopShellTest {
    /**
     * Defaults to the default preferences and is fresh for each test instance.
     */
    private var saved = DesktopUiPreferences()

    private fun ComposeUiTest.showShell() {
        setContent {
            // Seeded from saved only on the first composition; later changes come from
            // onPreferencesChange.
            var preferences by androidx.compose.runtime.remember { mutableStateOf(saved) }
            // The settings content is plain text so that opening settings can be detected by its
            // text.
            DesktopShell(
                runtimeChannel = DesktopRuntimeChannel.IsolatedQa,
                version = "1.0.0",
                preferences = preferences,
                onPreferencesChange = { preferences = it; saved = it },
                connection = DesktopConnectionState(),
                status = null,
                sessionActive = false,
                busy = false,
                onRetry = {},
                settingsContent = { Text("Настройки открыты") },
            )
        }
    }

    @Test
    fun themeToggleSelectsDarkMode() = runComposeUiTest {
        showShell()
        onNodeWithTag("theme_dark_choice").performClick()
        waitForIdle()
        assertEquals(DesktopThemeMode.Dark, saved.themeMode)
    }

    @Test
    fun textSizeButtonsStepTheScale() = runComposeUiTest {
        showShell()
        onNodeWithTag("message_font_increase").performClick()
        onNodeWithTag("message_font_increase").performClick()
        // Two steps up and one down leave a net single step, which the assertion compares with one
        // step above Minimum.
        onNodeWithTag("message_font_decrease").performClick()
        waitForIdle()
        assertEquals(DesktopMessageTextScale.Minimum.increase(), saved.messageTextScale)
    }

    @Test
    fun splitterArrowKeyWidensTheContactPane() = runComposeUiTest {
        showShell()
        // Focused first so the key input reaches the splitter.
        onNodeWithTag("workspace_splitter").requestFocus()
        onNodeWithTag("workspace_splitter").performKeyInput { pressKey(Key.DirectionRight) }
        waitForIdle()
        // The right arrow must widen the pane beyond the default width.
        assertTrue(saved.contactPaneWidthDp > DesktopUiPreferences().contactPaneWidthDp)
    }

    @Test
    fun settingsButtonOpensSettings() = runComposeUiTest {
        showShell()
        onNodeWithTag("settings_open").performClick()
        // The settings content appears only after the button is clicked.
        onNodeWithText("Настройки открыты").assertExists()
    }
}
