/*
 * Lets a desktop user pick an image file, crop it to the contact-card shape and preview it on the
 * card. chooseDesktopContactCardImage returns a path, and DesktopContactCardCropDialog reads that
 * file's bytes, decodes them with Skia and keeps zoom and offset state. Mouse scroll, dragging and
 * the slider all change that state, and each change goes through clampOffset. The crop box and the
 * 40% preview both draw through DesktopContactCardCropImage. On confirm, the original bytes, the
 * viewport size and the pan and zoom go to DesktopContactCardImageCodec, and the result reaches
 * onConfirm or becomes an inline error; rememberDesktopContactCardBitmap separately loads a saved
 * background for the settings preview.
 */
package com.talvira.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.io.FilenameFilter
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import org.jetbrains.skia.Image as SkiaImage

/**
 * Default card width-to-height ratio; wherever a ratio is used for layout or the initial viewport
 * it is first clamped to 2.2..6.
 */
const val DESKTOP_CONTACT_CARD_ASPECT = 3.8214285f

/**
 * 64 MiB, i.e. 67,108,864 bytes; the crop dialog checks the file size against this before reading
 * the whole file into memory.
 */
private const val MAX_CONTACT_CARD_SOURCE_BYTES = 64L * 1024L * 1024L

/**
 * Shows a native AWT load dialog and returns the absolute, normalized path of the single chosen
 * file, or null when the user cancels or the choice is not a regular file.
 */
fun chooseDesktopContactCardImage(): Path? {
    // FileDialog has separate Frame and Dialog owner constructors, hence the when; with no focused
    // window the dialog is created without an owner.
    val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    val dialog = when (owner) {
        is Frame -> FileDialog(owner, "Выберите фон карточки", FileDialog.LOAD)
        is Dialog -> FileDialog(owner, "Выберите фон карточки", FileDialog.LOAD)
        else -> FileDialog(null as Frame?, "Выберите фон карточки", FileDialog.LOAD)
    }
    dialog.isMultipleMode = false
    // Extensions are compared lower-cased, so "PHOTO.JPG" matches; a name with no dot yields an
    // empty extension, which is not in the set.
    dialog.filenameFilter = FilenameFilter { _, name ->
        name.substringAfterLast('.', "")
            .lowercase(Locale.ROOT) in
            setOf("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "heif", "avif", "tif", "tiff")
    }
    dialog.isVisible = true
    // files is empty on cancel, so firstOrNull gives null, and takeIf drops a path that is not a
    // regular file.
    return dialog.files.firstOrNull()?.toPath()?.toAbsolutePath()?.normalize()?.takeIf(Files::isRegularFile)
}

/**
 * Decodes the image at path once per path value and converts it to a Compose bitmap; a missing
 * file or any decode exception gives null instead of throwing.
 */
@Composable
fun rememberDesktopContactCardBitmap(path: Path?): ImageBitmap? {
    val source = remember(path) {
        path?.takeIf(Files::isRegularFile)
            ?.let { runCatching { decodeBoundedDesktopImage(it, 1_024, 1_048_576L) }.getOrNull() }
    }
    // Keyed on source, so the previous decoded image is closed when the path changes and the
    // current one is closed when this leaves composition.
    DisposableEffect(source) {
        onDispose { source?.close() }
    }
    return remember(source) { source?.toComposeImageBitmap() }
}

/**
 * Settings preview of the card: the background at 40% opacity under a 10% white wash, or plain
 * white with the caption "Белый фон" when no bitmap is available.
 */
@Composable
fun DesktopOwnContactCardBackgroundPreview(
    path: Path?,
    cardAspect: Float = DESKTOP_CONTACT_CARD_ASPECT
) {
    val background = rememberDesktopContactCardBitmap(path)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(cardAspect.coerceIn(2.2f, 6f))
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFD1D5DB), RoundedCornerShape(15.dp))
            .testTag("card_background_settings_preview")
    ) {
        background?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.matchParentSize().alpha(0.40f),
                contentScale = ContentScale.Crop
            )
            Box(Modifier.matchParentSize().background(Color.White.copy(alpha = 0.10f)))
        }
        Column(Modifier.align(Alignment.CenterStart).padding(horizontal = 18.dp)) {
            Text("Ваша карточка", color = Color(0xFF171A21), fontSize = 17.sp)
            Text(
                text = background?.let { "Персональный фон · 40%" } ?: "Белый фон",
                color = Color(0xFF4B5563),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Draws the part of the source picked by zoom and offset, stretched over the whole canvas; offsets
 * are measured in selectionViewport, so a box of another size still shows the same crop.
 */
@Composable
private fun DesktopContactCardCropImage(
    bitmap: ImageBitmap,
    sourceWidth: Int,
    sourceHeight: Int,
    selectionViewport: IntSize,
    zoom: Float,
    offset: Offset,
    modifier: Modifier,
    alpha: Float = 1f
) {
    Canvas(modifier = modifier) {
        // coerceAtLeast(1) keeps a not-yet-measured zero size out of the rectangle computation.
        val viewportWidth = selectionViewport.width.coerceAtLeast(1)
        val viewportHeight = selectionViewport.height.coerceAtLeast(1)
        val source = desktopCardCropSourceRect(
            sourceWidth = sourceWidth,
            sourceHeight = sourceHeight,
            viewportWidth = viewportWidth,
            viewportHeight = viewportHeight,
            zoom = zoom,
            offsetX = offset.x,
            offsetY = offset.y
        )
        // Rounds the float rectangle outward to whole pixels and clamps it into the image, keeping
        // right > left and bottom > top so srcSize is at least 1×1; e.g. left 10.4 and right 200.2
        // on a 150-wide image become 10 and 150, a width of 140.
        val left = floor(source.left).toInt().coerceIn(0, sourceWidth - 1)
        val top = floor(source.top).toInt().coerceIn(0, sourceHeight - 1)
        val right = ceil(source.right).toInt().coerceIn(left + 1, sourceWidth)
        val bottom = ceil(source.bottom).toInt().coerceIn(top + 1, sourceHeight)
        // dstSize is the rounded canvas size, with each side at least 1.
        drawImage(
            image = bitmap,
            srcOffset = IntOffset(left, top),
            srcSize = IntSize(right - left, bottom - top),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1)),
            alpha = alpha,
            filterQuality = FilterQuality.High
        )
    }
}

/**
 * Modal crop editor for sourcePath; the whole file must be readable, non-empty and decodable,
 * otherwise only an error dialog with a close button is shown.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DesktopContactCardCropDialog(
    sourcePath: Path,
    cardAspect: Float = DESKTOP_CONTACT_CARD_ASPECT,
    onDismiss: () -> Unit,
    onConfirm: (DesktopEncodedCardBackground) -> Unit
) {
    // An empty file, one over 64 MiB or a read error all end as null through runCatching, which
    // leads to the error dialog below.
    val sourceBytes = remember(sourcePath) {
        runCatching {
            val size = Files.size(sourcePath)
            require(size in 1..MAX_CONTACT_CARD_SOURCE_BYTES) {
                "Исходное изображение должно быть не больше 64 МиБ"
            }
            Files.readAllBytes(sourcePath)
        }.getOrNull()
    }
    // A Skia decode exception also gives null.
    val sourceImage = remember(sourceBytes) { sourceBytes?.let { runCatching { SkiaImage.makeFromEncoded(it) }.getOrNull() } }
    val bitmap = remember(sourceImage) { sourceImage?.toComposeImageBitmap() }
    // Zoom and pan are keyed on sourcePath, so opening a different file starts again at zoom 1 and
    // zero offset.
    var zoom by remember(sourcePath) { mutableStateOf(1f) }
    var offset by remember(sourcePath) { mutableStateOf(Offset.Zero) }
    // Initial viewport estimate until the real size is measured.
    var viewport by remember(cardAspect) { mutableStateOf(IntSize(640, (640f / cardAspect.coerceIn(2.2f, 6f)).roundToInt())) }
    // Holds the message of a failed encode and is shown under the preview.
    var errorMessage by remember(sourcePath) { mutableStateOf<String?>(null) }
    // On file change or leaving composition, closes the Skia image and overwrites the read bytes
    // with zeros.
    DisposableEffect(sourcePath, sourceImage) {
        onDispose {
            sourceImage?.close()
            sourceBytes?.fill(0)
        }
    }
    // If any of the three is null, the editor is replaced by a single dialog whose only button
    // calls onDismiss.
    if (bitmap == null || sourceImage == null || sourceBytes == null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { Button(onClick = onDismiss) { Text("Закрыть") } },
            title = { Text("Не удалось открыть изображение") },
            text = { Text("Выберите другой файл.") }
        )
        return
    }
    val source = sourceImage

    // Passes the candidate pan and the current measured viewport to desktopContactCardClampPan;
    // callers pass the zoom they are applying, so the pan is checked against that value.
    fun clampOffset(candidate: Offset, nextZoom: Float = zoom): Offset {
        val clamped = desktopContactCardClampPan(
            sourceWidth = source.width,
            sourceHeight = source.height,
            viewportWidth = viewport.width.coerceAtLeast(1),
            viewportHeight = viewport.height.coerceAtLeast(1),
            zoom = nextZoom,
            offsetX = candidate.x,
            offsetY = candidate.y
        )
        return Offset(clamped.first, clamped.second)
    }

    // Re-checks the stored offset whenever one of the clamp's inputs changes, including the first
    // real measurement of the viewport.
    LaunchedEffect(viewport, zoom, sourcePath) { offset = clampOffset(offset) }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 560.dp, max = 760.dp).testTag("card_background_crop_dialog"),
        title = { Text("Фон для ваших карточек") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Перетащите изображение и настройте масштаб. Область ниже точно повторяет форму карточки Desktop.",
                    fontSize = 13.sp
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(cardAspect.coerceIn(2.2f, 6f))
                        .clip(RoundedCornerShape(15.dp))
                        .background(Color.White)
                        .border(1.dp, Color(0xFF8A94A8), RoundedCornerShape(15.dp))
                        .onSizeChanged { viewport = it }
                        .onPointerEvent(PointerEventType.Scroll) { event ->
                            val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                            // Only the first change's vertical delta is read; each non-zero event
                            // moves zoom by 0.15 within 1..6, e.g. 1.0 to 1.15 or 5.95 to 6.0, and
                            // all changes are consumed.
                            if (delta != 0f) {
                                // Scrolling up zooms in, scrolling down zooms out.
                                val nextZoom = (zoom + if (delta < 0f) 0.15f else -0.15f).coerceIn(1f, 6f)
                                zoom = nextZoom
                                offset = clampOffset(offset, nextZoom)
                                event.changes.forEach { it.consume() }
                            }
                        }
                        .pointerInput(zoom, viewport) {
                            detectDragGestures(
                                onDrag = { change, dragAmount ->
                                    offset = clampOffset(offset + dragAmount, zoom)
                                    change.consume()
                                }
                            )
                        }
                        .testTag("card_background_crop_viewport")
                ) {
                    DesktopContactCardCropImage(
                        bitmap = bitmap,
                        sourceWidth = source.width,
                        sourceHeight = source.height,
                        selectionViewport = viewport,
                        zoom = zoom,
                        offset = offset,
                        modifier = Modifier.matchParentSize()
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Масштаб", Modifier.padding(end = 12.dp))
                    // Same 1..6 range as scrolling; the offset is re-clamped in the same callback
                    // as the zoom change.
                    Slider(
                        value = zoom,
                        onValueChange = { zoom = it; offset = clampOffset(offset, it) },
                        modifier = Modifier.weight(1f).testTag("card_background_zoom"),
                        valueRange = 1f..6f
                    )
                    // Shows zoom as a whole percent, e.g. 1.15 shows "115%".
                    Text("${(zoom * 100).roundToInt()}%", Modifier.padding(start = 10.dp))
                }
                Text("Предпросмотр с прозрачностью 40%", fontSize = 12.sp)
                // Same ratio and the same viewport, zoom and offset arguments as the crop box, so
                // it shows the identical crop at 40% opacity under a 10% white wash with sample
                // card text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(cardAspect.coerceIn(2.2f, 6f))
                        .clip(RoundedCornerShape(15.dp))
                        .background(Color.White)
                        .border(1.dp, Color(0xFFD1D5DB), RoundedCornerShape(15.dp))
                        .testTag("card_background_preview")
                ) {
                    DesktopContactCardCropImage(
                        bitmap = bitmap,
                        sourceWidth = source.width,
                        sourceHeight = source.height,
                        selectionViewport = viewport,
                        zoom = zoom,
                        offset = offset,
                        modifier = Modifier.matchParentSize(),
                        alpha = 0.40f
                    )
                    Box(Modifier.matchParentSize().background(Color.White.copy(alpha = 0.10f)))
                    Column(Modifier.align(Alignment.CenterStart).padding(horizontal = 18.dp)) {
                        Text("Ваша карточка", color = Color(0xFF171A21), fontSize = 17.sp)
                        Text(
                            "Имя, статус и последнее сообщение останутся читаемыми",
                            color = Color(0xFF4B5563),
                            fontSize = 12.sp
                        )
                    }
                }
                errorMessage?.let {
                    Text(it, color = Color(0xFFB42318), fontSize = 12.sp, modifier = Modifier.testTag("card_background_crop_error"))
                }
            }
        },
        confirmButton = {
            Button(
                modifier = Modifier.testTag("card_background_crop_confirm"),
                onClick = {
                    runCatching {
                        // Encoding works from the original file bytes, not the decoded bitmap; an
                        // exception leaves the dialog open with its message, or a fallback text,
                        // in errorMessage, while success hands the result to onConfirm.
                        DesktopContactCardImageCodec.encode(
                            sourceBytes = sourceBytes,
                            viewportWidth = viewport.width.coerceAtLeast(1),
                            viewportHeight = viewport.height.coerceAtLeast(1),
                            zoom = zoom,
                            offsetX = offset.x,
                            offsetY = offset.y
                        )
                    }.onSuccess(onConfirm).onFailure { errorMessage = it.message ?: "Не удалось подготовить фон" }
                }
            ) { Text("Применить") }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
