/*
 * Renders the visible crop of a source image into a 960-pixel-wide JPEG for a card background. The
 * source is decoded, and desktopCardCropSourceRect maps viewport, zoom and offset to a source
 * rectangle. That rectangle is drawn scaled onto a raster surface whose height keeps the
 * viewport's aspect ratio. The snapshot is then JPEG-encoded at quality 88 and returned with the
 * cardBackgroundSha256 hash of its bytes. Each Skia object is closed through use or finally, on
 * success and on failure alike.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.QA_CARD_BACKGROUND_MAX_BYTES
import com.talvira.desktop.core.integration.cardBackgroundSha256
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import kotlin.math.roundToInt

object DesktopContactCardImageCodec {
    const val OutputWidth = 960
    const val JpegQuality = 88

    fun encode(
        sourceBytes: ByteArray,
        viewportWidth: Int,
        viewportHeight: Int,
        zoom: Float,
        offsetX: Float,
        offsetY: Float
    ): DesktopEncodedCardBackground {
        // Empty input fails with IllegalArgumentException before any decoding is tried.
        require(sourceBytes.isNotEmpty()) { "Изображение пустое" }
        val source = Image.makeFromEncoded(sourceBytes)
        return source.use {
            val sourceRect = desktopCardCropSourceRect(
                sourceWidth = source.width,
                sourceHeight = source.height,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                zoom = zoom,
                offsetX = offsetX,
                offsetY = offsetY
            )
            // Height follows the viewport's aspect ratio: a 400×300 viewport gives 960*300/400 =
            // 720 pixels. coerceAtLeast(1) keeps a very wide viewport from asking for a
            // zero-height surface.
            val outputHeight = ((OutputWidth * viewportHeight).toFloat() / viewportWidth).roundToInt().coerceAtLeast(1)
            val surface = Surface.makeRasterN32Premul(OutputWidth, outputHeight)
            try {
                surface.canvas.drawImageRect(
                    source,
                    Rect.makeLTRB(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom),
                    Rect.makeWH(OutputWidth.toFloat(), outputHeight.toFloat())
                )
                surface.makeImageSnapshot().use { output ->
                    val encoded = requireNotNull(output.encodeToData(EncodedImageFormat.JPEG, JpegQuality))
                    encoded.use {
                        val bytes = encoded.bytes
                        // Output that is empty or larger than QA_CARD_BACKGROUND_MAX_BYTES throws
                        // IllegalArgumentException with a user-facing message instead of
                        // returning.
                        require(bytes.isNotEmpty() && bytes.size <= QA_CARD_BACKGROUND_MAX_BYTES) {
                            "Фон карточки получился больше 512 КиБ. Выберите менее детализированное изображение."
                        }
                        DesktopEncodedCardBackground(bytes = bytes, mimeType = "image/jpeg", sha256 = cardBackgroundSha256(bytes))
                    }
                }
            } finally {
                surface.close()
            }
        }
    }
}
