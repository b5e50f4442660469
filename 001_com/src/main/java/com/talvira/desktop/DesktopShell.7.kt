package com.talvira.desktop

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The indicator and each choice both use this width, so changing it keeps them aligned.
 */
private val ThemeChoiceWidth = 112.dp

@Composable
private fun MessageTextScaleLabel(messageTextScale: DesktopMessageTextScale) {
    Box(contentAlignment = Alignment.Center) {
        Text(messageTextScale.label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

private fun Modifier.settingsStateSemantics(settingsOpen: Boolean): Modifier = semantics {
    stateDescription = if (settingsOpen) "Настройки открыты" else "Настройки закрыты"
}

@Composable
private fun RowScope.SettingsButtonText(settingsOpen: Boolean) {
    Text(if (settingsOpen) "К чату" else "Настройки", fontSize = 15.sp)
}

@Composable
private fun ThemeModeToggle(
    themeMode: DesktopThemeMode,
    reducedMotion: Boolean,
    revealController: DesktopThemeRevealController?,
    onToggleTheme: (DesktopThemeMode) -> Unit,
) {
    val shape = RoundedCornerShape(HeaderControlShape)
    // Centers of the choices in root coordinates; the theme reveal starts from the chosen one.
    var choiceCenters by remember { mutableStateOf(emptyMap<DesktopThemeMode, Offset>()) }
    // The indicator's offset is the selected mode's index in DesktopThemeMode.entries times the
    // choice width, so the entry at index 2 sits at 224.dp. Reduced motion snaps it there instead
    // of animating.
    val indicatorX by animateDpAsState(
        targetValue = ThemeChoiceWidth * DesktopThemeMode.entries.indexOf(themeMode),
        animationSpec = if (reducedMotion) snap() else spring(),
        label = "themeIndicatorX",
    )
    Surface(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .height(HeaderControlHeight)
            .semantics {
                stateDescription = when (themeMode) {
                    DesktopThemeMode.Light -> "Включена светлая тема"
                    DesktopThemeMode.Warm -> "Включена тёплая тема"
                    DesktopThemeMode.Dark -> "Включена тёмная тема"
                }
                contentDescription = "Выбор темы оформления"
            },
        shape = shape,
        color = SurfaceRaised,
        contentColor = AccentPrimary,
        border = BorderStroke(1.dp, AccentPrimary.copy(alpha = 0.28f)),
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
    ) {
        Box(modifier = Modifier.fillMaxHeight()) {
            // This is drawn before the Row so it stays behind the choices. It covers exactly one
            // slot only while every choice is ThemeChoiceWidth wide.
            Box(
                modifier = Modifier
                    .offset(x = indicatorX)
                    .width(ThemeChoiceWidth)
                    .fillMaxHeight()
                    .background(AccentPrimary, shape),
            )
            Row(
                modifier = Modifier.fillMaxHeight().selectableGroup(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The entries order sets both the left-to-right layout and the index the indicator
                // uses, so the two stay aligned.
                DesktopThemeMode.entries.forEach { mode ->
                    val selected = themeMode == mode
                    val label = when (mode) {
                        DesktopThemeMode.Light -> "Светлая тема"
                        DesktopThemeMode.Warm -> "Тёплая тема"
                        DesktopThemeMode.Dark -> "Тёмная тема"
                    }
                    Surface(
                        modifier = Modifier
                            .width(ThemeChoiceWidth)
                            .fillMaxHeight()
                            .onGloballyPositioned { coordinates ->
                                val position = coordinates.positionInRoot()
                                // This re-runs on every placement and overwrites the entry for
                                // this mode. The map holds at most one center per mode, following
                                // moves and resizes.
                                choiceCenters = choiceCenters + (mode to Offset(
                                    position.x + coordinates.size.width / 2f,
                                    position.y + coordinates.size.height / 2f,
                                ))
                            }
                            .selectable(
                                selected = selected,
                                onClick = {
                                    if (mode != themeMode) {
                                        // Clicking the already selected mode does nothing. The
                                        // reveal starts only when motion is allowed and a
                                        // controller is given, and always before the change is
                                        // reported.
                                        if (!reducedMotion && revealController != null) {
                                            // If this choice has not been placed yet, the reveal
                                            // starts from the root's top-left corner.
                                            revealController.begin(choiceCenters[mode] ?: Offset.Zero, mode)
                                        }
                                        onToggleTheme(mode)
                                    }
                                },
                                role = Role.RadioButton,
                            )
                            .semantics {
                                this.selected = selected
                                this.contentDescription = label
                                stateDescription = if (selected) "Выбрана" else "Не выбрана"
                            },
                        shape = shape,
                        color = Color.Transparent,
                        contentColor = if (selected) Surface else AccentPrimary,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp).height(22.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(
                                when (mode) {
                                    DesktopThemeMode.Light -> Icons.Outlined.LightMode
                                    DesktopThemeMode.Warm -> Icons.Outlined.LocalCafe
                                    DesktopThemeMode.Dark -> Icons.Outlined.DarkMode
                                },
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Text(
                                text = mode.label,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
