/*
 * Paints nothing while still reporting the supplied intrinsic size to whatever lays it out.
 */
package com.talvira.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

internal class EmptyTrayPainter(
    override val intrinsicSize: Size,
) : Painter() {
    override fun DrawScope.onDraw() = Unit
}
