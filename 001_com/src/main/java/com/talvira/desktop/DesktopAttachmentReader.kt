/*
 * Reads a user-chosen attachment file into memory, with a size bound chosen by its MIME type. The
 * attributes are taken before opening, without following links. The file is then read through one
 * opened stream and its attributes are checked again, so a file that is swapped, grown or shrunk
 * during the read fails. On any failure, the partly filled buffer is zeroed before the exception
 * is rethrown.
 */
package com.talvira.desktop

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * 10 MiB, i.e. 10485760 bytes.
 */
internal const val DESKTOP_IMAGE_PLAINTEXT_LIMIT_BYTES = 10 * 1024 * 1024

/**
 * 8 MiB, i.e. 8388608 bytes.
 */
internal const val DESKTOP_OTHER_PLAINTEXT_LIMIT_BYTES = 8 * 1024 * 1024

/** Images get a larger plaintext bound than other media. */
internal fun desktopAttachmentPlaintextLimitBytes(mimeType: String): Int =
    if (mimeType.lowercase().trim().startsWith("image/")) {
        DESKTOP_IMAGE_PLAINTEXT_LIMIT_BYTES
    } else {
        DESKTOP_OTHER_PLAINTEXT_LIMIT_BYTES
    }

/**
 * Copies a selected file through an already-opened stream, rather than a second
 * path-based read, into a private byte array. The default opener uses NOFOLLOW,
 * both the pre-open and post-open attributes prove that the final component is a
 * stable regular file, and the stream must end at the inspected size.
 */
internal fun readBoundedDesktopAttachment(
    path: Path,
    mimeType: String,
    openInput: (Path) -> InputStream = ::openDesktopAttachmentInput,
): ByteArray {
    val normalizedPath = path.toAbsolutePath().normalize()
    val before = Files.readAttributes(
        normalizedPath,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    require(before.isRegularFile && !before.isSymbolicLink && !before.isOther) {
        "Selected media is not a regular file"
    }
    val limit = desktopAttachmentPlaintextLimitBytes(mimeType)
    // Empty files are rejected; for "image/png", 10485760 bytes passes and 10485761 fails.
    require(before.size() in 1L..limit.toLong()) {
        "Media size is outside the Desktop bound"
    }
    // The bound keeps the size within Int range, so toInt cannot truncate.
    val result = ByteArray(before.size().toInt())
    try {
        openInput(normalizedPath).use { input ->
            var offset = 0
            while (offset < result.size) {
                val read = input.read(result, offset, result.size - offset)
                if (read < 0) {
                    throw IllegalArgumentException("Selected media changed while it was being read")
                }
                // A zero-length read falls back to a single-byte read so the loop still makes
                // progress or detects end of stream.
                if (read == 0) {
                    val next = input.read()
                    if (next < 0) {
                        throw IllegalArgumentException("Selected media changed while it was being read")
                    }
                    result[offset++] = next.toByte()
                } else {
                    offset += read
                }
            }
            // Any further byte means the file grew past its inspected size.
            if (input.read() != -1) {
                throw IllegalArgumentException("Selected media changed while it was being read")
            }
        }
        val after = Files.readAttributes(
            normalizedPath,
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS,
        )
        // A matching fileKey together with an unchanged size ties the stream to the same file
        // inspected before opening.
        require(
            after.isRegularFile && !after.isSymbolicLink && !after.isOther &&
                after.size() == before.size() && after.fileKey() == before.fileKey(),
        ) { "Selected media changed while it was being read" }
        return result
    } catch (failure: Throwable) {
        // Clears partial plaintext so it does not stay in the abandoned buffer.
        result.fill(0)
        throw failure
    }
}

private fun openDesktopAttachmentInput(path: Path): InputStream =
    Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
