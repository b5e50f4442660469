/*
 * Builds the desktop window's composable shell. It supplies the accessibility policy, palette and
 * theme to everything below it, and draws a header with the brand, the connection status and a
 * toolbar. Below the header it shows either a settings slot or a two-pane workspace with a
 * resizable splitter. Theme, message text size and contact pane width changes go up through one
 * callback as copies of the current preferences, while the open section is kept as local state.
 * The theme toggle records where each choice sits on screen, so the reveal animation can start
 * from the clicked choice before the mode change is reported.
 */
package com.talvira.desktop

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.WbTwilight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.DesktopRuntimeChannel
import java.awt.Cursor
import kotlin.math.roundToInt
import melronex.desktopapp.generated.resources.Res
import melronex.desktopapp.generated.resources.blooming_k_symbol_dark
import melronex.desktopapp.generated.resources.blooming_k_symbol_light
import org.jetbrains.compose.resources.imageResource

/**
 * Window content: provides the accessibility policy, theme mode, message text scale, palette and
 * reveal controller, then lays out the header, the update banner and either the settings section
 * or the workspace. Theme, text size and pane width changes go to [onPreferencesChange]; the
 * caller persists them.
 */
@Composable
internal fun DesktopShell(
    runtimeChannel: DesktopRuntimeChannel,
    version: String,
    preferences: DesktopUiPreferences,
    onPreferencesChange: (DesktopUiPreferences) -> Unit,
    connection: DesktopConnectionState,
    status: String?,
    sessionActive: Boolean,
    busy: Boolean,
    onRetry: () -> Unit,
    updateBanner: @Composable () -> Unit = {},
    settingsContent: @Composable () -> Unit = {},
    contactPane: @Composable () -> Unit = {},
    conversationPane: @Composable () -> Unit = {},
) {
    // `remember` has no keys, so the policy is detected once when the shell first composes. Later
    // system changes are not seen while the shell stays in composition.
    val accessibilityPolicy = remember { DesktopAccessibilityPolicyDetector.detect() }
    val themeMode = preferences.themeMode
    // Recomputed on every recomposition from the current policy and mode, so a theme change from
    // preferences recolours the whole tree at once.
    val colors = colorsFor(accessibilityPolicy, themeMode)
    val revealController = remember { DesktopThemeRevealController() }
    // Kept out of the preferences, so the shell opens on Chat and the open section is lost when
    // the shell leaves composition.
    var section by remember { mutableStateOf(DesktopSection.Chat) }
    CompositionLocalProvider(
        LocalDesktopAccessibilityPolicy provides accessibilityPolicy,
        LocalDesktopThemeMode provides themeMode,
        LocalDesktopMessageTextScale provides preferences.messageTextScale,
        LocalDesktopColors provides colors,
        LocalDesktopThemeRevealController provides revealController,
    ) {
        // High contrast forces the dark base scheme whatever the mode is, and Warm is built on the
        // light base scheme. For example, Warm without high contrast takes the `lightColorScheme`
        // branch.
        MaterialTheme(
            colorScheme = desktopColorScheme(colors, dark = accessibilityPolicy.highContrast || themeMode == DesktopThemeMode.Dark),
            shapes = DesktopMaterialShapes,
        ) {
            // Texts and icons that set no colour of their own pick up the palette's text colour.
            CompositionLocalProvider(LocalContentColor provides colors.text) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.background)
                        .testTag("desktop_shell"),
                ) {
                    // Placed first in the Box, so the texture is drawn beneath the header and
                    // content column.
                    WarmPaperTextureOverlay(themeMode, accessibilityPolicy.highContrast)
                    Column(modifier = Modifier.fillMaxSize()) {
                        // When `status` is null the connection's own detail is shown, and an empty
                        // string is used when that is null too.
                        Header(
                            accessibilityPolicy = accessibilityPolicy,
                            runtimeChannel = runtimeChannel,
                            version = version,
                            themeMode = themeMode,
                            status = status ?: connection.detail.orEmpty(),
                            connection = connection,
                            sessionActive = sessionActive,
                            busy = busy,
                            messageTextScale = preferences.messageTextScale,
                            settingsOpen = section == DesktopSection.Settings,
                            onRetry = onRetry,
                            onToggleTheme = { mode -> onPreferencesChange(preferences.copy(themeMode = mode)) },
                            onDecreaseMessageText = {
                                onPreferencesChange(preferences.copy(messageTextScale = preferences.messageTextScale.decrease()))
                            },
                            onIncreaseMessageText = {
                                onPreferencesChange(preferences.copy(messageTextScale = preferences.messageTextScale.increase()))
                            },
                            onSettings = {
                                section = if (section == DesktopSection.Settings) DesktopSection.Chat else DesktopSection.Settings
                            },
                        )
                        // The banner sits between the header and the content in both sections.
                        updateBanner()
                        // Opening settings removes the workspace from composition, so its local
                        // pane width is dropped and rebuilt from the preferences when the chat
                        // section returns.
                        if (section == DesktopSection.Settings) {
                            Box(modifier = Modifier.fillMaxSize().testTag("settings_section")) {
                                settingsContent()
                            }
                        } else {
                            Workspace(preferences, onPreferencesChange, contactPane, conversationPane)
                        }
                    }
                    // Last, so the reveal circle is drawn over everything in the root.
                    DesktopThemeRevealOverlay(revealController, accessibilityPolicy.reducedMotion)
                }
            }
        }
    }
}

// Contact pane, splitter and conversation pane. The pane width follows drags locally and is
// handed to the caller once a change is finished.
@Composable
private fun Workspace(
    preferences: DesktopUiPreferences,
    onPreferencesChange: (DesktopUiPreferences) -> Unit,
    contactPane: @Composable () -> Unit,
    conversationPane: @Composable () -> Unit,
) {
    // Keyed on the stored width, so a newly persisted width replaces the local value. During a
    // drag the local value runs ahead of the preferences until the finished callback stores it.
    var paneWidthDp by remember(preferences.contactPaneWidthDp) {
        mutableStateOf(sanitizeContactPaneWidthDp(preferences.contactPaneWidthDp))
    }
    Row(modifier = Modifier.fillMaxSize().testTag("workspace")) {
        // Reads the local state, so the pane follows every drag delta without waiting for the
        // preferences to round-trip.
        Box(modifier = Modifier.width(paneWidthDp.dp).fillMaxHeight().testTag("contact_pane")) {
            contactPane()
        }
        // The splitter clamps to the same bounds, and the finished value is sanitized again before
        // it is copied into the preferences.
        WorkspaceSplitter(
            valueDp = paneWidthDp,
            minimumDp = MIN_CONTACT_PANE_WIDTH_DP,
            maximumDp = MAX_CONTACT_PANE_WIDTH_DP,
            onValueChange = { paneWidthDp = it },
            onValueChangeFinished = {
                onPreferencesChange(preferences.copy(contactPaneWidthDp = sanitizeContactPaneWidthDp(it)))
            },
        )
        // The weight gives the conversation pane whatever width the contact pane and the 18dp
        // splitter leave.
        Box(modifier = Modifier.weight(1f).fillMaxHeight().testTag("conversation_pane")) {
            conversationPane()
        }
    }
}

@Composable
private fun Header(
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
    // BoxWithConstraints exposes the header's maximum width, and `headerContent` uses it to choose
    // between the compact and wide layouts.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalDesktopColors.current.header)
            .testTag("desktop_header"),
    ) {
        headerContent(
            accessibilityPolicy = accessibilityPolicy,
            runtimeChannel = runtimeChannel,
            version = version,
            themeMode = themeMode,
            status = status,
            connection = connection,
            sessionActive = sessionActive,
            busy = busy,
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

// Material components take their colours from the desktop palette.
private fun desktopColorScheme(colors: DesktopColors, dark: Boolean) =
    if (dark) {
        // Both branches map the palette the same way. Colour roles not listed here, such as
        // secondary and tertiary, come from the library's dark defaults.
        darkColorScheme(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            onSurfaceVariant = colors.muted,
            outline = colors.line,
            error = colors.danger,
        )
    } else {
        // Here the unlisted colour roles come from the light defaults instead.
        lightColorScheme(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            onSurfaceVariant = colors.muted,
            outline = colors.line,
            error = colors.danger,
        )
    }

// Header block: brand logo next to the channel and version labels.
@Composable
private fun HeaderBrand(
    runtimeChannel: DesktopRuntimeChannel,
    version: String,
    themeMode: DesktopThemeMode,
    compactLayout: Boolean,
) {
    val colors = LocalDesktopColors.current
    // In the compact layout the brand row spans the full width and uses a tighter 10dp gap.
    Row(
        modifier = if (compactLayout) Modifier.fillMaxWidth() else Modifier,
        horizontalArrangement = Arrangement.spacedBy(if (compactLayout) 10.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderBrandArtwork(
            themeMode = themeMode,
            compact = compactLayout,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            HeaderChannelLabel(runtimeChannel, colors)
            HeaderVersionLabel(version, colors)
        }
    }
}

@Composable
private fun HeaderBrandArtwork(
    themeMode: DesktopThemeMode,
    compact: Boolean,
) {
    // Only Dark uses the dark artwork; Light and Warm share the light one, and high contrast does
    // not affect which one is chosen.
    val canonicalSymbol = imageResource(
        if (themeMode == DesktopThemeMode.Dark) {
            Res.drawable.blooming_k_symbol_dark
        } else {
            Res.drawable.blooming_k_symbol_light
        },
    )
    val painter = BitmapPainter(canonicalSymbol)
    // The box is 44 by 48 dp in the compact layout and 54 by 60 dp otherwise. ContentScale.Fit
    // keeps the artwork's aspect ratio inside that box.
    Image(
        painter = painter,
        contentDescription = "Логотип Blooming K",
        modifier = Modifier
            .width(if (compact) 44.dp else 54.dp)
            .height(if (compact) 48.dp else 60.dp)
            .testTag("desktop_brand_logo"),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun HeaderChannelLabel(
    runtimeChannel: DesktopRuntimeChannel,
    colors: DesktopColors,
) {
    // Only the IsolatedQa channel gets the QA label; every other channel shows the plain label.
    Text(
        text = if (runtimeChannel == DesktopRuntimeChannel.IsolatedQa) "Desktop QA" else "Desktop",
        modifier = Modifier.testTag("desktop_channel_label"),
        color = colors.text,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// Header composables: the version label, the connection status header and the status text helper.
@Composable
private fun HeaderVersionLabel(
    version: String,
    colors: DesktopColors
) {
    // The version string is inserted as given, with no formatting or validation.
    Text(
        text = "Версия $version",
        modifier = Modifier.testTag("app_version"),
        color = colors.muted,
        fontSize = 13.sp
    )
}

@Composable
private fun HeaderStatus(
    status: String,
    connection: DesktopConnectionState,
    modifier: Modifier = Modifier
) {
    val colors = LocalDesktopColors.current
    // Each connection phase maps to one palette colour, which is used for both the dot and the
    // title. Reconnecting and Connecting share the warning colour, and Offline and
    // InvalidCredential share the danger colour.
    val stateColor = when (connection.phase) {
        DesktopConnectionPhase.Connected -> colors.presenceOnline
        DesktopConnectionPhase.Reconnecting,
        DesktopConnectionPhase.Connecting -> colors.warning
        DesktopConnectionPhase.Offline,
        DesktopConnectionPhase.InvalidCredential -> colors.danger
        DesktopConnectionPhase.SignedOut -> colors.muted
    }
    // The phase title is set as the state description without merging children, so the dot and
    // texts remain separate semantic nodes.
    Column(
        modifier = modifier
            .semantics(mergeDescendants = false) { stateDescription = connection.title }
            .testTag("connection_state"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.width(10.dp).height(10.dp),
                shape = CircleShape,
                color = stateColor,
                content = {}
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = connection.title,
                color = stateColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        when {
            // Pending work takes precedence over the status detail. For example, an Offline
            // connection with 3 queued items shows only the queue line, and the detail text is
            // hidden.
            connection.queuedWork > 0 -> Text(
                text = "В очереди: ${connection.queuedWork} · ещё не доставлено",
                modifier = Modifier.testTag("queued_work"),
                color = colors.warning,
                fontSize = 12.sp
            )

            // A connected state shows no detail line. In any other phase the detail appears only
            // when the helper returns a non-null string.
            connection.phase != DesktopConnectionPhase.Connected -> {
                humanReadableHeaderStatus(status)?.let { detail ->
                    Text(
                        text = detail,
                        color = colors.muted,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * A public pass-through to `userVisibleDesktopStatusDetail`. A null result means no detail line is
 * drawn.
 */
fun humanReadableHeaderStatus(status: String): String? {
    return userVisibleDesktopStatusDetail(status)
}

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
    // Horizontal scrolling keeps every action reachable when the row is wider than the space it
    // gets, which matters most in the compact header.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The retry button is shown only when the connection allows a retry and a session is
        // active. While busy it stays visible but disabled.
        if (connection.retryEnabled && sessionActive) {
            OutlinedButton(onClick = onRetry, enabled = !busy, modifier = Modifier.height(44.dp).accessibleFocusRing().testTag("retry_now")) {
                Icon(Icons.Rounded.Refresh, "Повторить сейчас", Modifier.width(18.dp))
            }
        }
        Row(
            modifier = Modifier.testTag("message_font_scale"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled at the minimum scale, so `decrease()` is never requested from the lowest
            // step. The increase button mirrors this at the maximum.
            OutlinedButton(
                onClick = onDecreaseMessageText,
                enabled = messageTextScale != DesktopMessageTextScale.Minimum,
                modifier = Modifier.height(44.dp).accessibleFocusRing().testTag("message_font_decrease"),
            ) {
                Icon(Icons.Rounded.Remove, "Уменьшить текст", Modifier.width(18.dp))
            }
            // This is a display only, with no click handling; the scale changes only through the
            // two buttons beside it.
            Surface(
                modifier = Modifier
                    .height(44.dp)
                    .width(62.dp)
                    .semantics(mergeDescendants = false) {
                        // The scale's label serves as both the accessibility state and the
                        // visible text below.
                        stateDescription = messageTextScale.label
                    }
                    .testTag("message_font_value"),
                shape = RoundedCornerShape(10.dp),
                color = LocalDesktopColors.current.primary.copy(alpha = 0.14f),
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(messageTextScale.label)
                }
            }
            OutlinedButton(
                onClick = onIncreaseMessageText,
                enabled = messageTextScale != DesktopMessageTextScale.Maximum,
                modifier = Modifier.height(44.dp).accessibleFocusRing().testTag("message_font_increase"),
            ) {
                Icon(Icons.Rounded.Add, "Увеличить текст", Modifier.width(18.dp))
            }
        }
        ThemeModeToggle(themeMode, onToggleTheme)
        // The same callback opens and closes settings. `selected` and the icon switch between
        // Settings and Close both follow `settingsOpen`.
        OutlinedButton(
            onClick = onSettings,
            modifier = Modifier
                .height(44.dp)
                .accessibleFocusRing()
                .semantics(mergeDescendants = false) {
                    selected = settingsOpen
                }
                .testTag("settings_open"),
        ) {
            Icon(if (settingsOpen) Icons.Rounded.Close else Icons.Rounded.Settings, null, Modifier.width(18.dp))
        }
    }
}

// Header content layout and the semantics for the status and message text size labels.

// Reads the connection state to assistive technologies.
private fun SemanticsPropertyReceiver.headerStatusSemantics(connection: DesktopConnectionState) {
  contentDescription = connection.accessibleDescription
}

private fun SemanticsPropertyReceiver.messageTextScaleSemantics(messageTextScale: DesktopMessageTextScale) {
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
  // The 1180 threshold is compared with the width returned by the policy, not the raw dp width. So
  // whether the header is compact depends on the policy as well as the window size.
  val effectiveWidth = accessibilityPolicy.effectiveWidth(maxWidth.value)
  // Narrow windows stack brand, status and actions vertically.
  val useCompactShell = effectiveWidth < 1180f
  if (useCompactShell) {
    // Compact order from top to bottom is brand, full-width status, then the scrollable actions.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      HeaderBrand(runtimeChannel, version, themeMode, compactLayout = true)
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
    // The wide layout keeps a minimum height of 82dp and centres each block vertically.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 82.dp)
        .padding(horizontal = 24.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      HeaderBrand(runtimeChannel, version, themeMode, compactLayout = false)
      // The weighted spacer takes all free width, pushing the status and actions to the end of the
      // row.
      Spacer(Modifier.weight(1f))
      HeaderStatus(status, connection)
      Spacer(Modifier.width(12.dp))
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

@Composable
private fun ThemeModeToggle(
    themeMode: DesktopThemeMode,
    onToggleTheme: (DesktopThemeMode) -> Unit
) {
    val colors = LocalDesktopColors.current
    val reducedMotion = LocalDesktopAccessibilityPolicy.current.reducedMotion
    // May be null, and every use below checks for that. In that case choices stay enabled and no
    // reveal runs.
    val revealController = LocalDesktopThemeRevealController.current
    // Root-space centers of each choice, used as the origin of the theme reveal.
    val choiceCenters = remember { mutableStateOf(emptyMap<DesktopThemeMode, Offset>()) }
    // Offsets follow the Light, Warm, Dark order of the content's row, stepping 42dp apart.
    // Reordering that list or changing the widths means updating these. With reduced motion the 0 ms tween
    // makes the indicator jump instead of slide.
    val indicatorX = animateDpAsState(
        targetValue =
            when (themeMode) {
                // With 2dp padding inside the 128dp toggle, the three 40dp choices leave 4dp, so
                // their centres fall at 22, 64 and 106dp. The 36dp indicator at offsets 4, 46 and
                // 88dp has the same centres.
                DesktopThemeMode.Light -> 4.dp
                DesktopThemeMode.Warm -> 46.dp
                DesktopThemeMode.Dark -> 88.dp
            },
        animationSpec = tween(durationMillis = if (reducedMotion) 0 else 180),
        label = "theme-mode-indicator"
    )
    // Without an explicit content description on the icons, the mode name given here is the
    // toggle's only spoken state.
    Surface(
        modifier =
            Modifier
                .width(128.dp)
                .height(44.dp)
                .semantics {
                    // Screen readers get the current mode from here, because the icons inside
                    // carry no content description.
                    stateDescription =
                        when (themeMode) {
                            DesktopThemeMode.Light -> "Светлая"
                            DesktopThemeMode.Dark -> "Тёмная"
                            DesktopThemeMode.Warm -> "Тёплая"
                        }
                }
                .testTag("theme_toggle"),
        shape = RoundedCornerShape(22.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.line)
    ) {
        ThemeModeToggleContent(
            colors = colors,
            indicatorX = indicatorX,
            revealController = revealController,
            themeMode = themeMode,
            reducedMotion = reducedMotion,
            onToggleTheme = onToggleTheme,
            choiceCenters = choiceCenters,
        )
    }
}

// Content of the theme-mode toggle: the sliding indicator surface and the row of
// three mode buttons.
@Composable
private fun ThemeModeToggleContent(
    colors: DesktopColors,
    indicatorX: State<Dp>,
    revealController: DesktopThemeRevealController?,
    themeMode: DesktopThemeMode,
    reducedMotion: Boolean,
    onToggleTheme: (DesktopThemeMode) -> Unit,
    choiceCenters: MutableState<Map<DesktopThemeMode, Offset>>,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
    ) {
        // Drawn before the row, so it lies beneath the icons. The selected icon is tinted
        // `onPrimary` to stand out against the indicator's `primary` fill.
        Surface(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = indicatorX.value)
                    .size(36.dp),
            shape = CircleShape,
            color = colors.primary,
            border = BorderStroke(2.dp, colors.focus),
            content = {},
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This order is what places Light, Warm and Dark under the indicator offsets chosen in
            // the toggle.
            listOf(
                Triple(DesktopThemeMode.Light, Icons.Outlined.LightMode, "Светлая тема"),
                Triple(DesktopThemeMode.Warm, Icons.Outlined.WbTwilight, "Тёплая тема"),
                Triple(DesktopThemeMode.Dark, Icons.Outlined.DarkMode, "Тёмная тема"),
            ).forEach { (target, symbol, label) ->
                val testTag =
                    when (target) {
                        DesktopThemeMode.Light -> "theme_light_choice"
                        DesktopThemeMode.Warm -> "theme_warm_choice"
                        DesktopThemeMode.Dark -> "theme_dark_choice"
                    }
                Box(
                    modifier =
                        Modifier
                            .size(40.dp)
                            .onGloballyPositioned { coordinates ->
                                recordChoiceCenter(target, choiceCenters, coordinates)
                            }.accessibleFocusRing(CircleShape)
                            .clickable(
                                // Choices are locked while a theme reveal animation is running.
                                enabled = revealController?.isRunning != true,
                                role = Role.RadioButton,
                                onClick = {
                                    onThemeSelected(
                                        target = target,
                                        themeMode = themeMode,
                                        reducedMotion = reducedMotion,
                                        revealController = revealController,
                                        onToggleTheme = onToggleTheme,
                                        choiceCenters = choiceCenters,
                                    )
                                },
                            ).semantics(mergeDescendants = false) {
                                themeModeSemantics(
                                    target = target,
                                    themeMode = themeMode,
                                    label = label,
                                    semantics = this,
                                )
                            }.testTag(testTag),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = symbol,
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(20.dp)
                                .testTag(
                                    when (target) {
                                        DesktopThemeMode.Light -> "theme_sun_icon"
                                        DesktopThemeMode.Warm -> "theme_sunset_icon"
                                        DesktopThemeMode.Dark -> "theme_moon_icon"
                                    },
                                ),
                        tint = if (themeMode == target) colors.onPrimary else colors.muted,
                    )
                }
            }
        }
    }
}

// Records the choice's center in root coordinates, where the reveal overlay draws.
private fun recordChoiceCenter(
    target: DesktopThemeMode,
    choiceCenters: MutableState<Map<DesktopThemeMode, Offset>>,
    coordinates: LayoutCoordinates,
) {
    // Adding the pair replaces any earlier centre for the same mode, and the new map is written
    // back as a state value.
    choiceCenters.value = choiceCenters.value + (target to coordinates.boundsInRoot().center)
}

// Choosing the current mode does nothing. The reveal starts only when motion is allowed and a
// controller is given, and always before the change is reported; an unplaced choice starts it
// from the root's top-left corner.
private fun onThemeSelected(
    target: DesktopThemeMode,
    themeMode: DesktopThemeMode,
    reducedMotion: Boolean,
    revealController: DesktopThemeRevealController?,
    onToggleTheme: (DesktopThemeMode) -> Unit,
    choiceCenters: MutableState<Map<DesktopThemeMode, Offset>>,
) {
    // Clicking the mode that is already active neither starts a reveal nor reports a change.
    if (target == themeMode) return
    if (!reducedMotion && revealController != null) {
        // When the choice has not been placed yet, the reveal starts at Offset.Zero.
        revealController.begin(choiceCenters.value[target] ?: Offset.Zero, target)
    }
    // Reported whether or not a reveal was started, so with reduced motion the theme switches at
    // once.
    onToggleTheme(target)
}

private fun themeModeSemantics(
    target: DesktopThemeMode,
    themeMode: DesktopThemeMode,
    label: String,
    semantics: SemanticsPropertyReceiver,
) {
    // The same selection flag drives both the `selected` property and the spoken state text.
    val selected = target == themeMode
    semantics.selected = selected
    semantics.contentDescription = label
    semantics.stateDescription = if (selected) "Выбрана" else "Не выбрана"
}

// Workspace splitter: a draggable, keyboard-operable divider whose value is clamped between a
// minimum and a maximum.
@Composable
fun WorkspaceSplitter(
    valueDp: Float,
    minimumDp: Float,
    maximumDp: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = LocalDesktopColors.current
    val density = LocalDensity.current.density
    // Out-of-range input is clamped before it is drawn or announced. For example, 500 with bounds
    // 200 to 400 is treated as 400.
    val boundedValue = valueDp.coerceIn(minimumDp, maximumDp)
    // The drag-start lambda is held by the draggable modifier, so it reads the current bounded
    // value through this state instead of a captured copy.
    val latestBoundedValue = rememberUpdatedState(boundedValue)
    // Accumulates the drag in dp on its own, so a caller that is slow to echo values back cannot
    // make the handle lag or jump.
    val gestureValueDp = remember { mutableStateOf(boundedValue) }
    val dragState = rememberDraggableState { deltaPx ->
        val nextValue = advanceSplitterDragDp(gestureValueDp.value, deltaPx, density, minimumDp, maximumDp)
        gestureValueDp.value = nextValue
        // Called on every delta so the pane follows the pointer. Persisting is left to the
        // finished callback when the drag stops.
        onValueChange(nextValue)
    }
    Box(
        modifier = modifier
            .width(18.dp)
            .fillMaxHeight()
            .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)))
            .draggable(
                state = dragState,
                orientation = Orientation.Horizontal,
                startDragImmediately = true,
                onDragStarted = { gestureValueDp.value = latestBoundedValue.value },
                onDragStopped = { onValueChangeFinished(gestureValueDp.value) },
            )
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionLeft -> {
                        // Each arrow press moves the width 16dp from the shown width, clamped to
                        // the bounds. For example, 200 with a minimum of 192 gives 192. Each press
                        // reports both a change and a finished value, so every step is committed.
                        val nextValue = (boundedValue - 16f).coerceAtLeast(minimumDp)
                        onValueChange(nextValue)
                        onValueChangeFinished(nextValue)
                        true
                    }
                    Key.DirectionRight -> {
                        val nextValue = (boundedValue + 16f).coerceAtMost(maximumDp)
                        onValueChange(nextValue)
                        onValueChangeFinished(nextValue)
                        true
                    }
                    else -> false
                }
            }
            .accessibleFocusRing(RoundedCornerShape(6.dp))
            .focusable()
            .semantics {
                contentDescription = "Workspace splitter. Drag to resize or use arrow keys."
                role = Role.Button
                // The spoken width is rounded to whole dp, while the value reported to the caller
                // keeps its fraction.
                stateDescription = "${boundedValue.roundToInt()} dp wide"
                // With zero steps the range is continuous, so assistive tools may request any
                // value between the bounds.
                progressBarRangeInfo = ProgressBarRangeInfo(boundedValue, minimumDp..maximumDp, steps = 0)
                // A requested value is clamped, then reported as both a change and a finished
                // value, the same as an arrow key press.
                setProgress {
                    val nextValue = it.coerceIn(minimumDp, maximumDp)
                    onValueChange(nextValue)
                    onValueChangeFinished(nextValue)
                    true
                }
            }
            .testTag("workspace_splitter"),
        contentAlignment = Alignment.Center,
    ) {
        // A 3dp guide line down the middle of the 18dp hit area, inset 14dp at the top and bottom.
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .padding(vertical = 14.dp)
                .background(colors.line, RoundedCornerShape(2.dp)),
        )
        // The 34dp-wide handle is wider than the 18dp box around it.
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = colors.surface,
            contentColor = colors.primary,
            border = BorderStroke(2.dp, colors.primary),
            modifier = Modifier
                .width(34.dp)
                .height(78.dp)
                .testTag("workspace_splitter_handle"),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("⋮", style = MaterialTheme.typography.titleLarge, color = colors.primary)
            }
        }
    }
}

/**
 * A pure helper: it divides the pixel delta by density to get dp, adds it and clamps. For example,
 * 300dp with -30px at density 1.5 gives 280dp.
 */
fun advanceSplitterDragDp(
    currentDp: Float,
    deltaPx: Float,
    density: Float,
    minimumDp: Float,
    maximumDp: Float,
): Float {
    val proposedDp = currentDp + (deltaPx / density)
    return proposedDp.coerceIn(minimumDp, maximumDp)
}
