/*
 * Opens a fullscreen, undecorated, transparent, always-on-top window that shows an image file
 * fitted to the screen minus a margin. Holding Ctrl and turning the wheel zooms the image, and
 * dragging pans it once it is zoomed in. The image is decoded once per path and closed when it
 * leaves composition. Zoom and pan state reset when the path changes. The preview key handler
 * records the Ctrl state that the scroll handler reads, and it closes the window on Escape release
 * through desktopImageLightboxShouldClose. A backdrop click, the close button and the window's
 * close request all end in onClose.
 */
package com.talvira.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import java.nio.file.Path

/**
 * Scale 1 is the fitted size and 6 is the ceiling. Each wheel notch moves the scale by 0.25, so 20
 * notches take it from 1 to 6.
 */
private const val MIN_IMAGE_SCALE = 1f
private const val MAX_IMAGE_SCALE = 6f
private const val IMAGE_SCALE_STEP = 0.25f

/**
 * True only for an Escape key release. The Escape press and every other key yield false, so they
 * keep propagating.
 */
internal fun desktopImageLightboxShouldClose(
    key: Key,
    type: KeyEventType,
): Boolean = key == Key.Escape && type == KeyEventType.KeyUp

/**
 * If decoding throws, the function returns before creating any window and never calls onClose, so
 * the caller's open state stays as it was.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun DesktopImageLightbox(
    path: Path,
    messageId: String,
    onClose: () -> Unit,
) {
    // Keyed on path, so the decode runs once per file, and any exception from it collapses to
    // null.
    val image = remember(path) {
        runCatching {
            decodeBoundedDesktopImage(
                path,
                4_096,
                12_000_000,
            )
        }.getOrNull()
    } ?: return
    // Closes the decoded image when a new one replaces it or the lightbox leaves composition. The
    // bitmap below is keyed on the same image, so the two stay in step.
    DisposableEffect(image) { onDispose { image.close() } }
    val bitmap = remember(image) { image.toComposeImageBitmap() }
    // Zoom and pan are keyed on path, so opening a different file starts again at the fitted size
    // and centred.
    var scale by remember(path) { mutableStateOf(MIN_IMAGE_SCALE) }
    var translation by remember(path) { mutableStateOf(Offset.Zero) }
    // Mirrors Ctrl from the most recent key event the preview handler saw. The scroll handler can
    // only rely on this, because wheel events are read separately from key events.
    var ctrlPressed by remember { mutableStateOf(false) }
    // The window opens fullscreen, and the BoxWithConstraints below measures that fullscreen area.
    val windowState = rememberWindowState(placement = WindowPlacement.Fullscreen)
    val keyboardFocus = remember { FocusRequester() }

    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = "Просмотр изображения — Blooming K",
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        // Focus is requested once when the window content appears, so Escape and Ctrl reach the
        // preview handler without a prior click.
        LaunchedEffect(Unit) { keyboardFocus.requestFocus() }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(onClick = onClose)
                .focusRequester(keyboardFocus)
                .focusable()
                .onPreviewKeyEvent { event ->
                    ctrlPressed = event.isCtrlPressed
                    // Returning true consumes the Escape release. All other events return false
                    // and continue on to children.
                    if (desktopImageLightboxShouldClose(event.key, event.type)) {
                        onClose()
                        true
                    } else {
                        false
                    }
                }
                .semantics {
                    contentDescription =
                        "Полноэкранный просмотр изображения. Escape или щелчок вне изображения " +
                            "закрывает просмотр. Control и колесо мыши изменяют масштаб."
                }
                .testTag("image_lightbox_$messageId"),
            contentAlignment = Alignment.Center,
        ) {
            // Example: a 1920×1080 dp window leaves 1856×1016 dp. The 160 and 120 dp floors keep
            // both sides positive in a tiny window.
            val margin = 64.dp
            val availableWidth = (maxWidth - margin).coerceAtLeast(160.dp).value
            val availableHeight = (maxHeight - margin).coerceAtLeast(120.dp).value
            // Fit the image into the available area while keeping its aspect ratio.
            val imageRatio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1).toFloat()
            // availableHeight is already at least 120, so the 1f floor only guards the division.
            val viewportRatio = availableWidth / availableHeight.coerceAtLeast(1f)
            val displayWidth: Dp
            val displayHeight: Dp
            // A 4000×1000 image (ratio 4.0) against a 1856/1016 ≈ 1.83 viewport is width-bound and
            // gets 1856×464 dp. A 1000×2000 image (ratio 0.5) is height-bound and gets 508×1016
            // dp.
            if (imageRatio >= viewportRatio) {
                displayWidth = availableWidth.dp
                displayHeight = (availableWidth / imageRatio).dp
            } else {
                displayWidth = (availableHeight * imageRatio).dp
                displayHeight = availableHeight.dp
            }
            // The empty clickable absorbs clicks on the image area, so only clicks on the backdrop
            // reach the outer onClose.
            Box(
                modifier = Modifier
                    .width(displayWidth)
                    .height(displayHeight)
                    .clickable(onClick = {})
                    .onPointerEvent(PointerEventType.Scroll) { event ->
                        if (!ctrlPressed) return@onPointerEvent
                        // Only the first change's vertical delta counts. A negative delta (wheel
                        // away from the user) zooms in.
                        val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                        if (delta == 0f) return@onPointerEvent
                        // From 1.0 with delta < 0 the scale becomes 1.25. At 6.0 it stays 6.0.
                        // From 1.25 with delta > 0 it drops to 1.0.
                        val next = (scale + if (delta < 0) IMAGE_SCALE_STEP else -IMAGE_SCALE_STEP)
                            .coerceIn(MIN_IMAGE_SCALE, MAX_IMAGE_SCALE)
                        scale = next
                        // Returning to scale 1 re-centres the image. At any other scale the
                        // current pan is kept.
                        if (next == MIN_IMAGE_SCALE) translation = Offset.Zero
                        event.changes.forEach { it.consume() }
                    }
                    .pointerInput(scale) {
                        detectDragGestures { change, amount ->
                            if (scale > MIN_IMAGE_SCALE) {
                                change.consume()
                                // Drag deltas add directly to the pixel translation that
                                // graphicsLayer applies.
                                translation += amount
                            }
                        }
                    }
                    .testTag("image_lightbox_content_$messageId"),
                contentAlignment = Alignment.Center,
            ) {
                // graphicsLayer scales around the layer centre and translates only the drawing, so
                // the layout size and the click-absorbing area stay at the fitted size.
                Image(
                    bitmap = bitmap,
                    contentDescription = "Изображение из сообщения",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            scaleX = scale,
                            scaleY = scale,
                            translationX = translation.x,
                            translationY = translation.y,
                        )
                        .testTag("image_lightbox_image_$messageId"),
                    contentScale = ContentScale.Fit,
                )
            }

            // Aligned to the top-end of the full-window box, outside the image box, so it stays
            // put regardless of zoom or pan.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(18.dp)
                    .size(48.dp)
                    .semantics { contentDescription = "Закрыть полноэкранное изображение" }
                    .testTag("image_lightbox_close_$messageId"),
            ) {
                CloseIcon()
            }
        }
    }
}

/**
 * The white tint keeps the icon visible on the dark backdrop. A null description leaves the label
 * to the button's semantics.
 */
@Composable
private fun CloseIcon() {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = null, tint = Color.White)
}
