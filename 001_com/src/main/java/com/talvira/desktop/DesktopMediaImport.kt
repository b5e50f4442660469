/*
 * Turns a file picked in a native dialog, or dropped onto the window, into a DesktopMediaSelection
 * with its path, MIME type, audio duration and caption. Both entry points end in
 * desktopMediaSelectionFromPath. That function probes the content type, falls back to the file
 * extension, measures audio through Java Sound and asks for a caption on images and generic files.
 */
package com.talvira.desktop

import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.io.FilenameFilter
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException
import javax.swing.JOptionPane

private val desktopImageExtensions = setOf(
    "avif", "bmp", "gif", "heic", "heif", "jpeg", "jpg", "png", "tif", "tiff", "webp",
)

/**
 * Returns null when the picker is closed without a choice; a kind other than image, audio or file
 * throws before any dialog opens.
 */
internal fun chooseDesktopMedia(kind: String): DesktopMediaSelection? {
    require(kind in setOf("image", "audio", "file")) { "Unsupported Desktop media kind" }
    val dialog = nativeWindowsOpenDialog(
        title = when (kind) {
            "image" -> "Выберите изображение"
            "audio" -> "Выберите аудио"
            else -> "Выберите файл"
        },
    )
    dialog.isMultipleMode = false
    if (kind == "image") {
        dialog.filenameFilter = FilenameFilter { _, name ->
            name.substringAfterLast('.', "").lowercase(Locale.ROOT) in desktopImageExtensions
        }
        // Windows dialogs ignore the filename filter, so the wildcard list, such as *.avif;*.bmp,
        // is also put in the name field.
        dialog.file = desktopImageExtensions.joinToString(";") { "*.$it" }
    }
    // The dialog is modal, so this call blocks until the user picks a file or cancels.
    dialog.isVisible = true
    return dialog.files.firstOrNull()?.toPath()?.let { desktopMediaSelectionFromPath(it, kind) }
}

/**
 * A dropped directory yields null instead of throwing, and the blank caption provider means no
 * prompt appears.
 */
internal fun desktopMediaSelectionFromDroppedPath(path: Path): DesktopMediaSelection? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.isRegularFile(normalized)) return null
    return desktopMediaSelectionFromPath(normalized, if (isDesktopImage(normalized)) "image" else "file") { "" }
}

internal fun desktopMediaSelectionFromPath(
    path: Path,
    kind: String,
    captionProvider: (Path) -> String? = ::askDesktopAttachmentCaption,
): DesktopMediaSelection? {
    val normalized = path.toAbsolutePath().normalize()
    require(Files.isRegularFile(normalized)) { "Selected media is not a regular file" }
    val detected = Files.probeContentType(normalized)?.lowercase(Locale.ROOT) ?: "application/octet-stream"
    // For example, photo.HEIC with no probed type is accepted by its extension and becomes
    // image/heic, while clip.wav without an audio/ type becomes audio/wav. A file that doesn't
    // match a requested image or audio kind throws IllegalStateException.
    val mime = when {
        kind == "image" && isDesktopImage(normalized, detected) -> {
            if (detected.startsWith("image/")) detected else desktopImageMimeFromExtension(normalized)
        }
        kind == "audio" && detected.startsWith("audio/") -> detected
        kind == "audio" && normalized.fileName.toString().endsWith(".wav", ignoreCase = true) -> "audio/wav"
        kind == "image" -> error("Выбранный файл не является поддерживаемым изображением")
        kind == "audio" -> error("Выбранный файл не является поддерживаемым аудио")
        // Audio chosen as a file is sent as a generic file, which carries no duration.
        detected.startsWith("audio/") -> "application/octet-stream"
        else -> detected
    }
    val duration = if (kind == "audio") {
        try {
            // The duration is rounded up and kept at least 1: 110250 frames at 44100 per second
            // gives 2.5, hence 3 seconds, and an unknown frame count of -1 still gives 1.
            AudioSystem.getAudioInputStream(normalized.toFile()).use { stream ->
                kotlin.math.ceil(stream.frameLength.toDouble() / stream.format.frameRate).toInt().coerceAtLeast(1)
            }
        } catch (_: UnsupportedAudioFileException) {
            // Java Sound reads no compressed audio (MP3, M4A); such a file is sent as a generic
            // file, without a duration.
            null
        }
    } else {
        null
    }
    // A cancelled caption prompt makes the whole function return null, so nothing is sent; audio
    // never gets a caption.
    val caption = if (kind == "image" || kind == "file") captionProvider(normalized) ?: return null else ""
    val sentMime = if (kind == "audio" && duration == null) "application/octet-stream" else mime
    return DesktopMediaSelection(normalized, sentMime, duration, caption)
}

/**
 * Callers that have already probed the type pass the result in, which avoids a second probe.
 */
internal fun isDesktopImage(
    path: Path,
    detectedMime: String? = Files.probeContentType(path)?.lowercase(Locale.ROOT),
): Boolean = detectedMime?.startsWith("image/") == true ||
    path.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT) in desktopImageExtensions

private fun desktopImageMimeFromExtension(path: Path): String = when (
    path.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)
) {
    "avif" -> "image/avif"
    "gif" -> "image/gif"
    "heic", "heif" -> "image/heic"
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "tif", "tiff" -> "image/tiff"
    "webp" -> "image/webp"
    "bmp" -> "image/bmp"
    else -> "application/octet-stream"
}

/**
 * Cancelling gives null; an empty answer gives an empty caption.
 */
private fun askDesktopAttachmentCaption(path: Path): String? = JOptionPane.showInputDialog(
    null,
    "Необязательная подпись для «${path.fileName}» (её можно изменить после отправки)",
    "Подпись к вложению",
    JOptionPane.PLAIN_MESSAGE,
)

private fun nativeWindowsOpenDialog(title: String): FileDialog {
    val focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    // Owns the picker to the active frame or dialog when there is one.
    return when (focusedWindow) {
        is Frame -> FileDialog(focusedWindow, title, FileDialog.LOAD)
        is Dialog -> FileDialog(focusedWindow, title, FileDialog.LOAD)
        else -> FileDialog(null as Frame?, title, FileDialog.LOAD)
    }
}
