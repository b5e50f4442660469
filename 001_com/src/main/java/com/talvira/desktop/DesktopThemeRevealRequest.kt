/*
 * One theme reveal; the controller's finish matches its sequence to ignore stale calls.
 */
package com.talvira.desktop

import androidx.compose.ui.geometry.Offset

internal data class DesktopThemeRevealRequest(
    val sequence: Long,
    val originInRoot: Offset,
    val targetMode: DesktopThemeMode,
)
