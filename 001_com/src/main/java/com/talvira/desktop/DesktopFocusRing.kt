package com.talvira.desktop

import androidx.compose.foundation.border
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Draws a ring in the palette's focus colour while the element after it in the chain is focused;
 * high contrast draws it thicker. Place it before the focusable or clickable it follows.
 */
internal fun Modifier.accessibleFocusRing(shape: Shape = DesktopControlShape): Modifier = composed {
    val colors = LocalDesktopColors.current
    val highContrast = LocalDesktopAccessibilityPolicy.current.highContrast
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.isFocused }
        .then(
            if (focused) Modifier.border(if (highContrast) 3.dp else 2.dp, colors.focus, shape) else Modifier,
        )
}
