package com.talvira.desktop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

// Header toolbar: the retry button, the message font size controls, the theme toggle and the
// settings button.
@Composable
private fun HeaderActions(
    sessionActive: Boolean,
    connection: DesktopConnectionState,
    busy: Boolean,
    themeMode: DesktopThemeMode,
    messageTextScale: DesktopMessageTextScale,
    settingsOpen: Boolean,
    onRetry: () -> Unit,
    onToggleTheme: (DesktopThemeMode) -> Unit,
    onDecreaseMessageText: () -> Unit,
    onIncreaseMessageText: () -> Unit,
    onSettings: () -> Unit,
) {
    // Horizontal scrolling keeps every action reachable when the header is narrower than the row.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The retry button exists only while a session is active and the connection permits
        // retrying; it stays visible but disabled while busy.
        if (connection.retryEnabled && sessionActive) {
            OutlinedButton(onClick = onRetry, enabled = !busy, modifier = Modifier.height(44.dp).accessibleFocusRing().testTag("retry_now")) {
                Icon(Icons.Rounded.Refresh, stringResource(Res.string.action_retry_now), Modifier.width(18.dp))
            }
        }
        // Groups the font size controls under one test tag, separate from the other actions.
        Row(
            modifier = Modifier.testTag("message_font_scale"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled at Minimum so the scale cannot step below its lowest value.
            OutlinedButton(
                onClick = onDecreaseMessageText,
                enabled = messageTextScale != DesktopMessageTextScale.Minimum,
                modifier = Modifier.height(44.dp).accessibleFocusRing().testTag("message_font_decrease"),
            ) {
                Icon(Icons.Rounded.Remove, stringResource(Res.string.action_decrease_text), Modifier.width(18.dp))
            }
            Surface(
                modifier = Modifier
                    .height(44.dp)
                    .width(62.dp)
                    .semantics(mergeDescendants = false) {
                        // The enum name serves as both the accessibility state and the visible
                        // label below, so renaming a scale constant changes what users see and
                        // hear.
                        stateDescription = messageTextScale.name
                    }
                    .testTag("message_font_value"),
                shape = RoundedCornerShape(10.dp),
                color = LocalDesktopColors.current.primary.copy(alpha = 0.14f),
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(messageTextScale.name)
                }
            }
            // Disabled at Maximum, mirroring the decrease button's lower bound.
            OutlinedButton(
                onClick = onIncreaseMessageText,
                enabled = messageTextScale != DesktopMessageTextScale.Maximum,
                modifier = Modifier.height(44.dp).accessibleFocusRing().testTag("message_font_increase"),
            ) {
                Icon(Icons.Rounded.Add, stringResource(Res.string.action_increase_text), Modifier.width(18.dp))
            }
        }
        ThemeModeToggle(themeMode, onToggleTheme)
        OutlinedButton(
            onClick = onSettings,
            modifier = Modifier
                .height(44.dp)
                .accessibleFocusRing()
                .semantics(mergeDescendants = false) {
                    // Exposes whether settings are open as selected state, since the icon carries
                    // no label.
                    selected = settingsOpen
                }
                .testTag("settings_open"),
        ) {
            // This icon has no content description; the Close icon replaces Settings while the
            // panel is open.
            Icon(if (settingsOpen) Icons.Rounded.Close else Icons.Rounded.Settings, null, Modifier.width(18.dp))
        }
    }
}
