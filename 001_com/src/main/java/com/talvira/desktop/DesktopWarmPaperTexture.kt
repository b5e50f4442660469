/*
 * Draws a faint dotted grain with short diagonal fibers over the whole area, and draws it only in
 * the warm theme with high contrast off.
 */
package com.talvira.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun WarmPaperTextureOverlay(
    themeMode: DesktopThemeMode,
    highContrast: Boolean,
    modifier: Modifier = Modifier,
) {
    if (themeMode != DesktopThemeMode.Warm || highContrast) return
    Canvas(
        modifier
            .fillMaxSize()
            .testTag("warm_paper_texture"),
    ) {
        val cell = 30.dp.toPx()
        val fiber = 3.5.dp.toPx()
        val dark = Color(0xFF725632).copy(alpha = 0.035f)
        val light = Color.White.copy(alpha = 0.045f)
        var row = 0
        // The first row sits at 0.55 of a cell, which is 16.5 dp for the 30 dp cell.
        var y = cell * 0.55f
        while (y < size.height) {
            var column = 0
            // Shift each row so the grain does not line up in columns.
            var x = ((row * 17) % 23) / 23f * cell
            while (x < size.width) {
                // Every third diagonal gets a larger light dot, and the rest get a smaller dark
                // one.
                val highlight = (row + column) % 3 == 0
                drawCircle(
                    color = if (highlight) light else dark,
                    radius = if (highlight) 0.72.dp.toPx() else 0.55.dp.toPx(),
                    center = Offset(x, y),
                )
                // Every fifth diagonal also gets a dark fiber 7 dp wide, tilted slightly upward to
                // the right.
                if ((row + column) % 5 == 0) {
                    drawLine(
                        color = dark,
                        start = Offset(x - fiber, y + fiber * 0.35f),
                        end = Offset(x + fiber, y - fiber * 0.35f),
                        strokeWidth = 0.45.dp.toPx(),
                    )
                }
                x += cell
                column += 1
            }
            y += cell
            row += 1
        }
    }
}
