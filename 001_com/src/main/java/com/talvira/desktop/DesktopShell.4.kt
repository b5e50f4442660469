package com.talvira.desktop

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
private fun ThemeModeToggle(
    themeMode: DesktopThemeMode,
    onToggleTheme: (DesktopThemeMode) -> Unit
) {
    val colors = LocalDesktopColors.current
    val reducedMotion = LocalDesktopAccessibilityPolicy.current.reducedMotion
    val revealController = LocalDesktopThemeRevealController.current
    // Window-space centers of each choice, used as the origin of the theme reveal.
    var choiceCenters by remember { mutableStateOf(emptyMap<DesktopThemeMode, Offset>()) }
    // Offsets follow the Light, Warm, Dark order of the row below, stepping 42dp apart. Reordering
    // that list or changing the widths means updating these. With reduced motion the 0 ms tween
    // makes the indicator jump instead of slide.
    val indicatorX by animateDpAsState(
        targetValue =
            when (themeMode) {
                DesktopThemeMode.Light -> 4.dp
                DesktopThemeMode.Warm -> 46.dp
                DesktopThemeMode.Dark -> 88.dp
            },
        animationSpec = tween(durationMillis = if (reducedMotion) 0 else 180),
        label = "theme-mode-indicator"
    )
    Surface(
        modifier =
            Modifier
                .width(128.dp)
                .height(44.dp)
                .semantics {
                    // Screen readers get the current mode from here, because the icons below carry
                    // no content description.
                    stateDescription =
                        when (themeMode) {
                            DesktopThemeMode.Light -> "Светлая"
                            DesktopThemeMode.Dark -> "Тёмная"
                            DesktopThemeMode.Warm -> "Свет"
                        }
                }
                .testTag("theme_toggle"),
        shape = RoundedCornerShape(22.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.line)
    ) {
        // The 4dp padding leaves a 120×36dp area inside the 128×44dp surface, which matches the
        // 36dp choice circles and the 36dp-high indicator.
        Box(modifier = Modifier.padding(4.dp)) {
            Box(
                modifier =
                    Modifier
                        .offset(x = indicatorX)
                        .width(40.dp)
                        .height(36.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(colors.brush)
            )
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // This order sets the left-to-right placement and must stay in step with the
                // indicator offsets above.
                listOf(DesktopThemeMode.Light, DesktopThemeMode.Warm, DesktopThemeMode.Dark).forEach { mode ->
                    Box(
                        modifier =
                            Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .onGloballyPositioned { coordinates ->
                                    choiceCenters = choiceCenters + (mode to coordinates.boundsInWindow().center)
                                }
                                .clickable(onClickLabel = "Изменить тему") {
                                    // Tapping the active choice is a no-op, so it neither starts a
                                    // reveal nor re-applies the theme.
                                    if (mode != themeMode) {
                                        // Only a switch to Dark, with motion allowed, starts the
                                        // reveal. Other choices change the theme directly.
                                        val holdUntilToggle =
                                            !reducedMotion && mode == DesktopThemeMode.Dark
                                        if (holdUntilToggle) {
                                            // The reveal begins before the theme changes, so the
                                            // controller already knows the new mode and origin
                                            // when the change lands. The center can be null if
                                            // that choice has not been laid out yet.
                                            revealController.begin(mode, choiceCenters[mode])
                                        }
                                        onToggleTheme(mode)
                                    }
                                },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector =
                                when (mode) {
                                    DesktopThemeMode.Light -> Icons.Filled.LightMode
                                    DesktopThemeMode.Dark -> Icons.Filled.DarkMode
                                    DesktopThemeMode.Warm -> Icons.Filled.Brightness6
                                },
                            contentDescription = null,
                            tint = if (mode == themeMode) colors.button else colors.text
                        )
                    }
                }
            }
        }
    }
}
