/*
 * Computes how a contact card background is scaled and panned inside a fixed viewport, and which
 * source region stays visible. Each helper rebuilds the same geometry from source size, viewport
 * size and zoom, so pan limits, clamping and the crop rectangle agree. An extension builds a fresh
 * background state from an account appearance.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.QaAccountAppearance
import java.nio.file.Path

internal fun desktopContactCardCropGeometry(
    sourceWidth: Int,
    sourceHeight: Int,
    viewportWidth: Int,
    viewportHeight: Int,
    zoom: Float,
): DesktopCardCropGeometry {
    require(sourceWidth > 0 && sourceHeight > 0 && viewportWidth > 0 && viewportHeight > 0)
    // The larger ratio makes the image cover the viewport on both axes: a 2000x1000 source in a
    // 400x400 viewport gives 0.4, a displayed 800x400, maxPanX 200 and maxPanY 0.
    val coverScale = maxOf(
        viewportWidth.toFloat() / sourceWidth,
        viewportHeight.toFloat() / sourceHeight,
    )
    // Zoom is clamped to 1..6, so the image never drops below cover size; zoom 2 in that example
    // gives 0.8 and max pans of 600 and 200.
    val totalScale = coverScale * zoom.coerceIn(1f, 6f)
    val displayedWidth = sourceWidth * totalScale
    val displayedHeight = sourceHeight * totalScale
    return DesktopCardCropGeometry(
        coverScale,
        totalScale = totalScale,
        displayedWidth = displayedWidth,
        displayedHeight = displayedHeight,
        maxPanX = ((displayedWidth - viewportWidth) / 2f).coerceAtLeast(0f),
        maxPanY = ((displayedHeight - viewportHeight) / 2f).coerceAtLeast(0f),
    )
}

internal fun desktopContactCardClampPan(
    sourceWidth: Int,
    sourceHeight: Int,
    viewportWidth: Int,
    viewportHeight: Int,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
): Pair<Float, Float> {
    val geometry = desktopContactCardCropGeometry(
        sourceWidth,
        sourceHeight,
        viewportWidth,
        viewportHeight,
        zoom,
    )
    // Pan is centred, so each offset is limited to plus or minus half the overflow on its axis.
    return offsetX.coerceIn(-geometry.maxPanX, geometry.maxPanX) to
        offsetY.coerceIn(-geometry.maxPanY, geometry.maxPanY)
}

internal fun desktopCardCropSourceRect(
    sourceWidth: Int,
    sourceHeight: Int,
    viewportWidth: Int,
    viewportHeight: Int,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
): DesktopCardCropRect {
    val geometry = desktopContactCardCropGeometry(
        sourceWidth,
        sourceHeight,
        viewportWidth,
        viewportHeight,
        zoom,
    )
    val clampedX = offsetX.coerceIn(-geometry.maxPanX, geometry.maxPanX)
    val clampedY = offsetY.coerceIn(-geometry.maxPanY, geometry.maxPanY)
    // Invert the rendered transformation: the crop origin moves in the opposite
    // source direction to the pan.
    val left = ((geometry.displayedWidth - viewportWidth) / 2f - clampedX) / geometry.totalScale
    // In the example at zoom 1 with no pan, left is 200 / 0.4 = 500 and right is 1500, the middle
    // half of the source; offsetX 200 moves left to 0.
    val top = ((geometry.displayedHeight - viewportHeight) / 2f - clampedY) / geometry.totalScale
    return DesktopCardCropRect(
        left.coerceIn(0f, sourceWidth.toFloat()),
        top.coerceIn(0f, sourceHeight.toFloat()),
        (left + viewportWidth / geometry.totalScale).coerceIn(0f, sourceWidth.toFloat()),
        (top + viewportHeight / geometry.totalScale).coerceIn(0f, sourceHeight.toFloat()),
    )
}

internal fun desktopContactCardMaxPan(
    sourceWidth: Int,
    sourceHeight: Int,
    viewportWidth: Int,
    viewportHeight: Int,
    zoom: Float,
): Pair<Float, Float> {
    val geometry = desktopContactCardCropGeometry(
        sourceWidth,
        sourceHeight,
        viewportWidth,
        viewportHeight,
        zoom,
    )
    return geometry.maxPanX to geometry.maxPanY
}

/**
 * Returns a new state instead of changing the receiver, with generation one above the receiver's
 * and the fourth argument passed as false.
 */
internal fun DesktopContactCardBackgroundState.withAppearance(
    appearance: QaAccountAppearance,
    ownPath: Path?,
    contactPaths: Map<String, Path>,
    error: String? = null,
): DesktopContactCardBackgroundState =
    DesktopContactCardBackgroundState(
        appearance.cardBackground,
        ownPath,
        contactPaths,
        false,
        error,
        generation + 1,
    )
