/*
 * Defines the rounded-corner sizes for desktop controls, cards, panels and dialogs, from 12 to 24
 * dp, and maps them onto the Material 3 shape scale.
 */
package com.talvira.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val DesktopControlShape = RoundedCornerShape(12.dp)
val DesktopCardShape = RoundedCornerShape(16.dp)
val DesktopPanelShape = RoundedCornerShape(20.dp)
val DesktopDialogShape = RoundedCornerShape(24.dp)

val DesktopMaterialShapes =
    Shapes(
        small = DesktopControlShape,
        medium = DesktopCardShape,
        large = DesktopPanelShape,
        extraLarge = DesktopControlShape,
        extraSmall = DesktopControlShape,
    )
