/*
 * Checks the card-background image helpers: crop-rectangle maths for cover, pan and zoom, encoding
 * to a bounded image whose MIME type and SHA-256 match its bytes, and size limits applied to a
 * file. The png helper builds the input images in memory.
 */
package com.talvira.desktop.media

import com.talvira.desktop.DesktopCardCropRect
import com.talvira.desktop.DesktopContactCardImageCodec
import com.talvira.desktop.core.integration.cardBackgroundContentMatchesMime
import com.talvira.desktop.core.integration.cardBackgroundSha256
import com.talvira.desktop.decodeBoundedDesktopImage
import com.talvira.desktop.desktopCardCropSourceRect
import com.talvira.desktop.desktopImageDimensions
import com.talvira.desktop.DesktopImageDimensions
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopContactCardImageTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Sets one pixel per column along the diagonal so the image is not uniform; for 1000 by 500,
     * column 600 gets row 600 * 500 / 1000 = 300.
     */
    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) image.setRGB(x, x * height / width, 0xFF8800)
        ImageIO.write(image, "png", it)
    }.toByteArray()

    @Test
    fun `crop covers the viewport and pan is clamped inside the source`() {
        // Cover scale 0.5: a 500-pixel square window, centred; pan beyond the overflow stops at the edge.
        assertEquals(DesktopCardCropRect(250f, 0f, 750f, 500f), desktopCardCropSourceRect(1000, 500, 250, 250, 1f, 0f, 0f))
        // A large positive x pan pushes the 500-pixel window from 250..750 to the left edge,
        // 0..500. The y pan of 40 changes nothing, because the window already fills the full
        // 500-pixel height.
        assertEquals(DesktopCardCropRect(0f, 0f, 500f, 500f), desktopCardCropSourceRect(1000, 500, 250, 250, 1f, 10_000f, 40f))
        // Zoom 2 halves the window.
        assertEquals(DesktopCardCropRect(375f, 125f, 625f, 375f), desktopCardCropSourceRect(1000, 500, 250, 250, 2f, 0f, 0f))
    }

    @Test
    fun `encoded card background keeps the viewport shape within its bounds`() {
        // A 320 by 200 viewport gives 960 by 600 output: three times the viewport, with the same
        // 8:5 shape, whatever the zoom and pan.
        val encoded = DesktopContactCardImageCodec.encode(png(1000, 500), 320, 200, 1.5f, 40f, -10f)
        assertEquals(DesktopImageDimensions(960, 600), desktopImageDimensions(encoded.bytes))
        // The encoded bytes must fit in 512 KiB.
        assertTrue(encoded.bytes.size <= 512 * 1024)
        assertTrue(cardBackgroundContentMatchesMime(encoded.bytes, encoded.mimeType))
        assertEquals(cardBackgroundSha256(encoded.bytes), encoded.sha256)
        // Empty input is refused with IllegalArgumentException and is not encoded.
        assertFailsWith<IllegalArgumentException> { DesktopContactCardImageCodec.encode(ByteArray(0), 320, 200, 1f, 0f, 0f) }
    }

    @Test
    fun `oversize images are refused before decoding`() {
        // The file is 100 by 50, which is 5,000 pixels.
        val file = Files.write(dir.resolve("photo.png"), png(100, 50))
        // The width of 100 exceeds maxDimension 64.
        assertFailsWith<IllegalArgumentException> { decodeBoundedDesktopImage(file, maxDimension = 64, maxPixels = 1_000_000) }
        // One pixel over the limit fails.
        assertFailsWith<IllegalArgumentException> { decodeBoundedDesktopImage(file, maxDimension = 100, maxPixels = 4_999) }
        // Exactly 5,000 pixels passes, so both limits are inclusive; the decoded result is closed
        // by use.
        decodeBoundedDesktopImage(file, maxDimension = 100, maxPixels = 5_000).use { assertEquals(100, it.width) }
    }
}
