package com.talvira.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.WbTwilight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Content of the theme-mode toggle: the sliding indicator surface and the row of
// three mode buttons. It uses these members declared elsewhere in the file:
//   private fun chooseCenterCapture(target: DesktopThemeMode, choiceCenters: MutableState<Map<DesktopThemeMode, Offset>>, coordinates: LayoutCoordinates): Unit
//   private fun onThemeSelected(target: DesktopThemeMode, themeMode: DesktopThemeMode, reducedMotion: Boolean, revealController: DesktopThemeRevealController?, onToggleTheme: (DesktopThemeMode) -> Unit, choiceCenters: MutableState<Map<DesktopThemeMode, Offset>>): Unit
//   private fun themeModeSemantics(target: DesktopThemeMode, themeMode: DesktopThemeMode, label: String, semantics: SemanticsPropertyReceiver): Unit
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
    // Box draws its children in declaration order, so the indicator Surface is painted first and
    // sits behind the button row.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
    ) {
        // The indicator has no content; its fill and border alone mark the chosen mode. The
        // buttons are 40dp and the Row pads 2dp, so the first button's center is at 22dp, and
        // indicatorX must be 4dp to center this 36dp circle under it.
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
        // SpaceBetween pins the first and last buttons to the padded edges and centers the middle
        // one, so button positions depend on the toggle's width.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // List order sets the left-to-right order of the buttons.
            listOf(
                Triple(DesktopThemeMode.Light, Icons.Outlined.LightMode, "Светлая тема"),
                Triple(DesktopThemeMode.Warm, Icons.Outlined.WbTwilight, "Тёплая тема"),
                Triple(DesktopThemeMode.Dark, Icons.Outlined.DarkMode, "Тёмная тема"),
            ).forEach { (target, symbol, label) ->
                val testTag =
                    when (target) {
                        // This when has no else branch, so any new DesktopThemeMode value must get
                        // a tag here before the code compiles.
                        DesktopThemeMode.Light -> "theme_light_choice"
                        DesktopThemeMode.Warm -> "theme_warm_choice"
                        DesktopThemeMode.Dark -> "theme_dark_choice"
                    }
                // A null revealController leaves the buttons always enabled. Positions are
                // recorded on each placement, so choiceCenters follows the buttons when they move.
                Box(
                    modifier =
                        Modifier
                            .size(40.dp)
                            .onGloballyPositioned { coordinates ->
                                chooseCenterCapture(target, choiceCenters, coordinates)
                            }.clickable(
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
                            ).accessibleFocusRing(CircleShape)
                            .semantics(mergeDescendants = false) {
                                // The Icon has no contentDescription, so the label passed here is
                                // the button's only accessible text.
                                themeModeSemantics(
                                    target = target,
                                    themeMode = themeMode,
                                    label = label,
                                    semantics = this,
                                )
                            }.testTag(testTag),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected icon uses onPrimary because it sits on the indicator's primary
                    // fill.
                    Icon(
                        imageVector = symbol,
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(20.dp)
                                .testTag(
                                    when (target) {
                                        // These tags are matched as literal strings, so renaming
                                        // one breaks any lookup by that tag.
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
