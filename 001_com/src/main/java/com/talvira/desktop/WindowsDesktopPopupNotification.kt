/*
 * Loads bundled brand images from the classpath, places a fixed-size popup at the bottom-right of
 * a screen's usable area, fits text into pixel widths, and sends one notification to several
 * channels. The text helpers measure with the caller's FontMetrics, so their results depend on the
 * font in use. desktopPopupWrapBody hands its last overflowing line to desktopPopupEllipsize.
 */
package com.talvira.desktop

import java.awt.FontMetrics
import java.awt.Insets
import java.awt.Rectangle
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

internal const val DESKTOP_POPUP_VISIBLE_MILLIS = 8_000
internal const val DESKTOP_POPUP_WIDTH = 438
internal const val DESKTOP_POPUP_HEIGHT = 158
internal const val DESKTOP_POPUP_MARGIN = 18
internal const val DESKTOP_POPUP_CORNER_RADIUS = 32
internal const val DESKTOP_POPUP_HORIZONTAL_PADDING = 18
internal const val DESKTOP_POPUP_VERTICAL_PADDING = 16
internal const val DESKTOP_POPUP_BODY_MAX_LINES = 3
private const val DESKTOP_CANONICAL_POPUP_BRAND_RESOURCE =
    "composeResources/melronex.desktopapp.generated.resources/drawable/blooming_k_symbol_dark.png"
private const val DESKTOP_CANONICAL_TASKBAR_DARK_MARK_RESOURCE =
    "composeResources/melronex.desktopapp.generated.resources/drawable/blooming_k_tray.png"
private const val DESKTOP_CANONICAL_TASKBAR_LIGHT_MARK_RESOURCE =
    "composeResources/melronex.desktopapp.generated.resources/drawable/blooming_k_tray_on_dark.png"

internal fun desktopPopupCanonicalBrandBytes(): ByteArray =
    SwingDesktopPopupNotification::class.java.classLoader
        .getResourceAsStream(DESKTOP_CANONICAL_POPUP_BRAND_RESOURCE)
        ?.use { it.readBytes() }
        ?: throw IllegalArgumentException("Canonical Blooming K notification mark is unavailable")

internal fun desktopTaskbarCanonicalBrandBytes(
    tone: DesktopSystemIconTone = detectDesktopSystemIconTone(),
): ByteArray {
    val resource =
        when (tone) {
            DesktopSystemIconTone.DarkMark -> DESKTOP_CANONICAL_TASKBAR_DARK_MARK_RESOURCE
            DesktopSystemIconTone.LightMark -> DESKTOP_CANONICAL_TASKBAR_LIGHT_MARK_RESOURCE
        }
    return SwingDesktopPopupNotification::class.java.classLoader
        .getResourceAsStream(resource)
        ?.use { it.readBytes() }
        ?: throw IllegalArgumentException("Canonical Blooming K taskbar mark is unavailable")
}

/**
 * Decoded once, on first access, and then reused; ImageIO gives null for data it cannot read, and
 * that null becomes an exception here; a throwing initializer leaves the value uncomputed, so a
 * later access tries again.
 */
internal val desktopPopupCanonicalBrandImage: BufferedImage by lazy {
    ImageIO
        .read(ByteArrayInputStream(desktopPopupCanonicalBrandBytes()))
        ?: throw IllegalArgumentException("Canonical Blooming K notification mark is undecodable")
}

/**
 * Anchors the popup inside the screen minus its insets and margin; for example, a 1920x1080 screen
 * at the origin with a 40-pixel bottom inset gives x = 1920 − 438 − 18 = 1464 and y = 1080 − 40 −
 * 158 − 18 = 864.
 */
internal fun desktopPopupBounds(
    screen: Rectangle,
    insets: Insets,
    width: Int = DESKTOP_POPUP_WIDTH,
    height: Int = DESKTOP_POPUP_HEIGHT,
    margin: Int = DESKTOP_POPUP_MARGIN,
): Rectangle =
    Rectangle(
        screen.x + screen.width - insets.right - width - margin,
        screen.y + screen.height - insets.bottom - height - margin,
        width,
        height,
    )

/**
 * Drops one char at a time from the end until the trailing-trimmed prefix plus an ellipsis fits;
 * text that already fits comes back trimmed and otherwise unchanged.
 */
internal fun desktopPopupEllipsize(
    text: String,
    metrics: FontMetrics,
    maxWidth: Int,
): String {
    require(maxWidth > 0)
    val normalized = text.trim()
    if (metrics.stringWidth(normalized) <= maxWidth) return normalized
    val suffix = "…"
    var end = normalized.length
    while (end > 0) {
        // Never cut between the halves of a surrogate pair.
        if (
            end < normalized.length &&
                normalized[end].isLowSurrogate() &&
                normalized[end - 1].isHighSurrogate()
        ) {
            // Stepping back one more keeps both halves of the pair out of the prefix.
            end -= 1
        }
        val candidate = normalized.substring(0, end).trimEnd() + suffix
        if (metrics.stringWidth(candidate) <= maxWidth) return candidate
        end -= 1
    }
    // If no non-empty prefix fits, the ellipsis alone is returned when it fits, and otherwise an
    // empty string.
    return if (metrics.stringWidth(suffix) <= maxWidth) suffix else ""
}

/**
 * Greedy word wrap into at most maxLines lines; runs of whitespace collapse to single spaces,
 * blank input gives one empty line, and other input gives at least one line.
 */
internal fun desktopPopupWrapBody(
    text: String,
    metrics: FontMetrics,
    maxWidth: Int,
    maxLines: Int = DESKTOP_POPUP_BODY_MAX_LINES,
): List<String> {
    require(maxWidth > 0)
    require(maxLines > 0)
    var remaining = text.trim().replace(Regex("\\s+"), " ")
    if (remaining.isEmpty()) return listOf("")
    val lines = mutableListOf<String>()
    while (remaining.isNotEmpty() && lines.size < maxLines) {
        if (metrics.stringWidth(remaining) <= maxWidth) {
            lines += remaining
            break
        }
        // On the last allowed line the rest is ellipsized, not wrapped, so with maxLines 3 the
        // third line ends in "…" whenever text is left over.
        if (lines.size == maxLines - 1) {
            lines += desktopPopupEllipsize(remaining, metrics, maxWidth)
            break
        }
        var end = 0
        var lastSpace = -1
        var index = 0
        while (index < remaining.length) {
            val next = index + Character.charCount(remaining.codePointAt(index))
            if (metrics.stringWidth(remaining.substring(0, next)) > maxWidth) break
            end = next
            if (remaining[index].isWhitespace()) lastSpace = index
            index = next
        }
        // Prefers the last space; a word wider than the line is split at the widest fitting
        // prefix, and if not one code point fits, one is taken anyway so the loop always advances.
        val breakAt =
            when {
                lastSpace > 0 -> lastSpace
                end > 0 -> end
                else -> Character.charCount(remaining.codePointAt(0))
            }
        lines += remaining.substring(0, breakAt).trimEnd()
        remaining = remaining.substring(breakAt).trimStart()
    }
    return lines
}

/**
 * Tries the system notification, then the popup, then attention; runCatching swallows each
 * exception, so later steps still run and no failure reaches the caller.
 */
internal fun deliverDesktopNotification(
    notification: DesktopNotification,
    owner: Window?,
    systemNotification: (DesktopNotification) -> Unit,
    popupNotification: DesktopPopupNotificationSink,
    attention: () -> Unit,
) {
    runCatching { systemNotification(notification) }
    runCatching { popupNotification.show(notification, owner) }
    runCatching(attention)
}
