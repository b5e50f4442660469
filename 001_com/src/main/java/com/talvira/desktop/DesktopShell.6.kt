package com.talvira.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.talvira.desktop.core.integration.DesktopRuntimeChannel

// This file is an excerpt of the DesktopShell top-level declarations. It holds the header's
// content layout and the semantics for the status and message text size labels.
// Members used here that are declared elsewhere in the file:
//   private fun HeaderBrand(runtimeChannel: DesktopRuntimeChannel, version: String, themeMode: DesktopThemeMode, compactLayout: Boolean)
//   private fun HeaderBrandArtwork(themeMode: DesktopThemeMode, compact: Boolean)
//   private fun HeaderChannelLabel(runtimeChannel: DesktopRuntimeChannel, colors: DesktopColors)
//   private fun HeaderVersionLabel(version: String, colors: DesktopColors)
//   private fun HeaderStatus(status: String, connection: DesktopConnectionState, modifier: Modifier = Modifier)
// By name only: HeaderActions, Header

// Reads the connection state to assistive technologies.
private fun SemanticsPropertyReceiver.headerStatusSemantics(connection: DesktopConnectionState) {
  contentDescription = connection.accessibleDescription
}

private fun SemanticsPropertyReceiver.messageTextScaleSemantics(messageTextScale: DesktopMessageTextScale) {
  // The label is placed into a fixed Russian phrase, so the spoken text follows that language.
  contentDescription = "Размер текста сообщений ${messageTextScale.label}"
}

@Composable
private fun BoxWithConstraintsScope.headerContent(
  accessibilityPolicy: DesktopAccessibilityPolicy,
  runtimeChannel: DesktopRuntimeChannel,
  version: String,
  themeMode: DesktopThemeMode,
  status: String,
  connection: DesktopConnectionState,
  sessionActive: Boolean,
  busy: Boolean,
  messageTextScale: DesktopMessageTextScale,
  settingsOpen: Boolean,
  onRetry: () -> Unit,
  onToggleTheme: (DesktopThemeMode) -> Unit,
  onDecreaseMessageText: () -> Unit,
  onIncreaseMessageText: () -> Unit,
  onSettings: () -> Unit,
) {
  // maxWidth.value is in dp, not pixels. The breakpoint is tested against the policy's width
  // rather than the raw window width, so the policy decides when the compact layout applies.
  val effectiveWidth = accessibilityPolicy.effectiveWidth(maxWidth.value)
  // Narrow windows stack brand, status and actions vertically.
  val useCompactShell = effectiveWidth < 1180f
  // Only widths strictly below 1180 take the column. A width of exactly 1180 uses the row.
  if (useCompactShell) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      HeaderBrand(runtimeChannel, version, themeMode, compactLayout = true)
      // In the column the status spans the full width. In the row it is sized to its content.
      HeaderStatus(status, connection, Modifier.fillMaxWidth())
      HeaderActions(
        sessionActive = sessionActive,
        connection = connection,
        busy = busy,
        themeMode = themeMode,
        messageTextScale = messageTextScale,
        settingsOpen = settingsOpen,
        onRetry = onRetry,
        onToggleTheme = onToggleTheme,
        onDecreaseMessageText = onDecreaseMessageText,
        onIncreaseMessageText = onIncreaseMessageText,
        onSettings = onSettings,
      )
    }
  } else {
    // The minimum height keeps the wide header at 82dp or more even when its contents are shorter,
    // with the children centred vertically.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 82.dp)
        .padding(horizontal = 24.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      HeaderBrand(runtimeChannel, version, themeMode, compactLayout = false)
      // The weighted spacer takes all leftover row width, pushing status and actions to the right
      // edge. Modifier.weight only resolves inside a RowScope, so this cannot move into the Column
      // branch.
      Spacer(Modifier.weight(1f))
      HeaderStatus(status, connection)
      Spacer(Modifier.width(12.dp))
      // The arguments match the compact branch, so a change to HeaderActions must be made in both
      // places.
      HeaderActions(
        sessionActive = sessionActive,
        connection = connection,
        busy = busy,
        themeMode = themeMode,
        messageTextScale = messageTextScale,
        settingsOpen = settingsOpen,
        onRetry = onRetry,
        onToggleTheme = onToggleTheme,
        onDecreaseMessageText = onDecreaseMessageText,
        onIncreaseMessageText = onIncreaseMessageText,
        onSettings = onSettings,
      )
    }
  }
}
