/*
 * Draws a circular reveal over the desktop when a theme change is requested: a circle grows from
 * an origin point until it covers the whole canvas, while its fill fades out. The overlay reads
 * the pending request from a controller, animates progress from 0 to 1 over
 * THEME_REVEAL_DURATION_MILLIS, and then calls finish with that request's sequence. With reduced
 * motion it skips the animation and finishes at once. Two helpers map progress to the circle's
 * radius fraction and its fill alpha.
 */
package com.talvira.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import kotlin.math.hypot

const val THEME_REVEAL_DURATION_MILLIS = 420

internal val LocalDesktopThemeRevealController = staticCompositionLocalOf<DesktopThemeRevealController?> { null }

fun themeRevealRadiusFraction(progress: Float): Float {
    return progress.coerceIn(0f, 1f)
}

fun themeRevealFillAlpha(progress: Float): Float {
    // Alpha falls linearly from 0.68 at progress 0 to 0 at progress 1, so progress 0.5 gives 0.34.
    return ((1f - progress.coerceIn(0f, 1f)) * 0.68f).coerceIn(0f, 0.68f)
}

@Composable
internal fun DesktopThemeRevealOverlay(
    controller: DesktopThemeRevealController,
    reducedMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    val request = controller.request
    // Progress starts at 1 so nothing is drawn until the effect snaps it to 0.
    val progress = remember { Animatable(1f) }

    // The effect is keyed on the request's sequence, so each new request restarts the animation
    // from 0.
    LaunchedEffect(request?.sequence, reducedMotion) {
        val active = request ?: return@LaunchedEffect
        if (reducedMotion) {
            progress.snapTo(1f)
            controller.finish(active.sequence)
            return@LaunchedEffect
        }
        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = THEME_REVEAL_DURATION_MILLIS,
                easing = FastOutSlowInEasing,
            ),
        )
        // The effect passes the sequence it captured, which tells the controller which request has
        // ended.
        controller.finish(active.sequence)
    }

    val activeRequest = request ?: return
    // Nothing is drawn once progress reaches 1 or under reduced motion, even while the request is
    // still set.
    if (reducedMotion || progress.value >= 1f) return

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .testTag("theme_reveal_overlay"),
    ) {
        val w = size.width
        val h = size.height
        // Use the requested origin only if it lies inside the canvas; otherwise fall back near the top-right corner.
        val origin = activeRequest.originInRoot.takeIf {
            it.x in 0f..w && it.y in 0f..h
        } ?: Offset(w * 0.82f, h * 0.08f)
        // Radius needed for the circle to reach the farthest corner.
        val maxRadius = listOf(
            hypot(origin.x.toDouble(), origin.y.toDouble()).toFloat(),
            hypot((w - origin.x).toDouble(), origin.y.toDouble()).toFloat(),
            hypot(origin.x.toDouble(), (h - origin.y).toDouble()).toFloat(),
            hypot((w - origin.x).toDouble(), (h - origin.y).toDouble()).toFloat(),
        ).max()
        // At progress 0.5, the radius is half of maxRadius.
        val radius = maxRadius * themeRevealRadiusFraction(progress.value)
        val fill = when (activeRequest.targetMode) {
            DesktopThemeMode.Light -> Color.White
            DesktopThemeMode.Warm -> Color(0xFFF1E7D3)
            DesktopThemeMode.Dark -> Color(0xFF08131F)
        }
        val alpha = themeRevealFillAlpha(progress.value)
        drawCircle(
            color = fill.copy(alpha = alpha),
            radius = radius,
            center = origin,
        )
        drawCircle(
            color = Color(0xFF7184DF).copy(alpha = (alpha * 1.15f).coerceAtMost(0.82f)),
            radius = radius,
            center = origin,
            style = Stroke(width = 3f),
        )
    }
}
