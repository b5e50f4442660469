/*
 * Turns drag gestures in the crop view into pan offsets. Each drag delta is added to the current
 * offset and clamped by desktopContactCardClampPan against the source image size, zoom and
 * viewport. The result is written back to the shared offset state. Zoom and viewport are read from
 * their MutableState on every drag event, so changes made elsewhere apply to the very next drag
 * step.
 */
package com.talvira.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.Image

internal class DesktopContactCardCropPointerHandler(
    private val offsetDelegate: MutableState<Offset>,

    private val sourceImage: Image,
    private val zoomDelegate: MutableState<Float>,
    private val viewportDelegate: MutableState<IntSize>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each change keeps parent pointer handlers from reacting to the same drag.
        detectDragGestures(onDrag = { change, delta ->
            change.consume()
            offsetDelegate.value = clampOffset(
                sourceImage,
                zoomDelegate,
                viewportDelegate,
                offsetDelegate.value + delta
            )
        })
    }
}

/** Clamps a candidate pan offset for the current zoom and viewport, as the crop dialog does. */
private fun clampOffset(
    sourceImage: Image,
    zoom: MutableState<Float>,
    viewport: MutableState<IntSize>,
    candidate: Offset,
): Offset {
    val clamped = desktopContactCardClampPan(
        sourceWidth = sourceImage.width,
        sourceHeight = sourceImage.height,
        viewportWidth = viewport.value.width.coerceAtLeast(1),
        viewportHeight = viewport.value.height.coerceAtLeast(1),
        zoom = zoom.value,
        offsetX = candidate.x,
        offsetY = candidate.y,
    )
    return Offset(clamped.first, clamped.second)
}
