package com.talvira.desktop

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

/** Reads the image size from the encoded header without decoding the pixels. */
internal fun desktopImageDimensions(bytes: ByteArray): DesktopImageDimensions =
    Data.makeFromBytes(bytes).use { data ->
        Codec.makeFromData(data).use { codec -> DesktopImageDimensions(codec.width, codec.height) }
    }

/**
 * Decodes a local image only when both sides are within maxDimension and the pixel count within
 * maxPixels; the caller closes the returned image.
 */
internal fun decodeBoundedDesktopImage(
    path: Path,
    maxDimension: Int,
    maxPixels: Long,
): Image {
    require(Files.isRegularFile(path)) { "Изображение недоступно" }
    val bytes = Files.readAllBytes(path)
    val dimensions = desktopImageDimensions(bytes)
    require(dimensions.width in 1..maxDimension && dimensions.height in 1..maxDimension) {
        "Изображение слишком большое"
    }
    require(dimensions.width.toLong() * dimensions.height.toLong() <= maxPixels) {
        "Изображение слишком большое"
    }
    return Image.makeFromEncoded(bytes)
}
