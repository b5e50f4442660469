/*
 * Raises and clears taskbar attention for a desktop frame, and builds the animated taskbar icon
 * shown while attention is up. WindowsDesktopAttention.request first exposes a minimized window.
 * It then tries a native flash and falls back to AWT user attention, starts the icon blink only
 * after one of those succeeded, and arms one shared timeout. An explicit clear and the timeout's
 * expiry both end in the same three-surface teardown. The top-level functions compute per-frame
 * pulse and motion, split a canonical mark into a fixed stem and a sliding arrow layer, render and
 * scale frames, and pack PNG images into an ICO byte array.
 */
package com.talvira.desktop

import java.awt.AlphaComposite
import java.awt.Frame
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * The backends are injected with production defaults. All timeout fields below are read and
 * written only while holding timeoutLock.
 */
internal class WindowsDesktopAttention(
    private val backend: DesktopFlashWindowBackend = JnaDesktopFlashWindowBackend,
    private val windowPresenter: DesktopTaskbarWindowPresenter = AwtDesktopTaskbarWindowPresenter,
    private val awtAttention: DesktopAwtUserAttentionBackend = AwtDesktopUserAttentionBackend,
    private val foregroundWindow: DesktopForegroundWindowBackend = JnaDesktopForegroundWindowBackend,
    private val iconBlink: DesktopTaskbarIconBlinkBackend = Win32DesktopTaskbarIconBlinkBackend(),
    private val timeoutScheduler: DesktopAttentionTimeoutScheduler = RealDesktopAttentionTimeoutScheduler,
) {
    private val timeoutLock = Any()
    /**
     * The generation is bumped on every schedule, cancel and expiry. A timer callback that fires
     * after its handle was replaced or cancelled therefore sees a stale generation and does
     * nothing.
     */
    private var timeoutGeneration = 0L
    private var timeoutHandle: DesktopAttentionTimeoutHandle? = null
    /**
     * This is the one frame that owns the pending timeout. Scheduling for a different frame
     * cancels the earlier frame's timer without clearing that frame's surfaces.
     */
    private var timeoutWindow: Frame? = null

    fun isForeground(window: Window): Boolean = foregroundWindow.isForeground(window)

    fun request(window: Frame?, windowFocused: Boolean): Boolean {
        val target = window ?: return false
        // A focused window yields a null request, so nothing is flashed and the call returns
        // false.
        val request = desktopTaskbarAttentionRequest(windowFocused) ?: return false
        // If the minimized window cannot be exposed, no attention surface is touched and no
        // timeout is armed.
        if (!windowPresenter.exposeMinimized(window)) return false

        val nativeRequested = backend.flash(target, request)
        // AWT attention is tried only when the native flash reported false, because the &&
        // short-circuits.
        val awtRequested = !nativeRequested && awtAttention.request(window)
        val attentionRequested = nativeRequested || awtRequested
        // The icon blink is gated on native or AWT attention having succeeded, so it never runs on
        // its own.
        val iconBlinkRequested = attentionRequested && iconBlink.start(target)
        if (attentionRequested || iconBlinkRequested) scheduleTimeout(target)
        return attentionRequested || iconBlinkRequested
    }

    /**
     * The timeout is cancelled only if this frame owns it. The surfaces are cleared in every case,
     * and the result is true if any surface reports it was cleared.
     */
    fun clear(window: Frame?): Boolean {
        val target = window ?: return false
        cancelTimeout(target)
        return clearSurfaces(target)
    }

    private fun scheduleTimeout(target: Frame) {
        synchronized(timeoutLock) {
            // The old handle is cancelled and the generation is bumped. If the old callback still
            // runs, expireTimeout rejects it on the generation mismatch.
            timeoutHandle?.cancel()
            timeoutGeneration += 1
            val generation = timeoutGeneration
            timeoutWindow = target
            // Attention is cleared automatically after ten minutes.
            timeoutHandle =
                timeoutScheduler.schedule(DESKTOP_TASKBAR_ATTENTION_TIMEOUT_MILLIS) {
                    expireTimeout(target, generation)
                }
        }
    }

    private fun cancelTimeout(target: Frame) {
        synchronized(timeoutLock) {
            // The identity check means clearing one frame leaves another frame's pending timeout
            // running.
            if (timeoutWindow === target) {
                timeoutGeneration += 1
                timeoutHandle?.cancel()
                timeoutHandle = null
                timeoutWindow = null
            }
        }
    }

    /**
     * This runs from the scheduler callback. Ownership is checked and reset under the lock, and
     * clearSurfaces runs only after the lock is released.
     */
    private fun expireTimeout(target: Frame, expectedGeneration: Long) {
        val shouldClear =
            synchronized(timeoutLock) {
                if (timeoutWindow !== target || timeoutGeneration != expectedGeneration) {
                    return@synchronized false
                }
                timeoutGeneration += 1
                timeoutHandle = null
                timeoutWindow = null
                true
            }
        if (shouldClear) clearSurfaces(target)
    }

    /**
     * All three results are stored in vals before being combined, so every surface is stopped even
     * when an earlier one already reports success.
     */
    private fun clearSurfaces(target: Frame): Boolean {
        val iconRestored = iconBlink.stop(target)
        val nativeCleared = backend.flash(target, desktopTaskbarAttentionStopRequest)
        val awtCleared = awtAttention.clear()
        return iconRestored || nativeCleared || awtCleared
    }

}

internal const val DESKTOP_TRAY_ATTENTION_INTERVAL_MILLIS = 400L
internal const val DESKTOP_TRAY_ATTENTION_FRAME_COUNT = 24
internal const val DESKTOP_TASKBAR_FLASH_COUNT = 0
/**
 * This is 10 × 60 × 1000 = 600,000 ms.
 */
internal const val DESKTOP_TASKBAR_ATTENTION_TIMEOUT_MILLIS = 10 * 60 * 1000L
/**
 * At 67 ms over 60 frames, one full icon cycle takes about 4.02 s.
 */
internal const val DESKTOP_TASKBAR_ICON_ANIMATION_INTERVAL_MILLIS = 67
internal const val DESKTOP_TASKBAR_ICON_FRAME_COUNT = 60
internal const val DESKTOP_TASKBAR_ICON_PULSE_MIN_ALPHA = 0.86f
internal const val DESKTOP_NOTIFICATION_TEST_DELAY_MILLIS = 1_200
internal const val DESKTOP_ATTENTION_FOCUS_SETTLE_MILLIS = 250

/**
 * Even frames are visible and odd frames are hidden, so 24 frames alternate 12 times. A frame
 * outside 0..23 throws IllegalArgumentException.
 */
internal fun desktopTrayAttentionFrameVisible(frame: Int): Boolean =
    frame.also { require(it in 0 until DESKTOP_TRAY_ATTENTION_FRAME_COUNT) } % 2 == 0

internal fun desktopTaskbarIconFrame(frame: Int): DesktopTaskbarIconFrame {
    require(frame in 0 until DESKTOP_TASKBAR_ICON_FRAME_COUNT)
    // The phase runs from 0 at frame 0 to 1 at frame 59, so the cosine completes one cycle. The
    // pulse is 1 at both ends and near 0 mid-cycle.
    val pulsePhase = frame.toDouble() / (DESKTOP_TASKBAR_ICON_FRAME_COUNT - 1).toDouble()
    val pulse = (cos(pulsePhase * 2.0 * PI) + 1.0) / 2.0
    // Alpha spans 0.86 to 1.0. Frame 0 gives cos 0 = 1, so alpha is 1.0, and the middle of the
    // cycle approaches 0.86.
    val alpha = (DESKTOP_TASKBAR_ICON_PULSE_MIN_ALPHA +
        (1f - DESKTOP_TASKBAR_ICON_PULSE_MIN_ALPHA) * pulse).toFloat()
    // Frames 0–9 hold, frames 10–29 ramp from 0 to 1 over 19 steps, frames 30–39 stay hidden, and
    // frames 40–59 ramp back.
    val (phase, linearMotion) =
        when (frame) {
            in 0 until 10 -> DesktopTaskbarIconPhase.Holding to 0.0
            in 10 until 30 ->
                DesktopTaskbarIconPhase.EnteringStem to (frame - 10).toDouble() / 19.0
            in 30 until 40 -> DesktopTaskbarIconPhase.Hidden to 1.0
            else ->
                DesktopTaskbarIconPhase.ReturningFromRight to (frame - 40).toDouble() / 19.0
        }
    // This cosine ease maps linear motion 0.25 to about 0.146 and 0.5 to 0.5, giving slow starts
    // and stops.
    val motionProgress = ((1.0 - cos(linearMotion * PI)) / 2.0).toFloat()
    return DesktopTaskbarIconFrame(phase, alpha, motionProgress)
}

/**
 * A column counts as occupied when any of its pixels has alpha above 8. The scan skips the first
 * occupied run (the stem), then the gap after it, and returns the first column of the next run.
 * For example, columns 2–5 occupied, 6–7 empty and arrow from 8 gives 8.
 */
internal fun desktopTaskbarMovingLayerStart(canonical: BufferedImage): Int {
    require(canonical.width > 0 && canonical.height > 0)
    val occupiedColumns = BooleanArray(canonical.width) { x ->
        (0 until canonical.height).any { y -> (canonical.getRGB(x, y) ushr 24) > 8 }
    }
    val firstOccupied = occupiedColumns.indexOfFirst { it }
    require(firstOccupied >= 0) { "Canonical Blooming K taskbar mark is empty" }
    // Skip the stem columns, then the gap before the arrow.
    var columnsCursor = firstOccupied
    while (columnsCursor < occupiedColumns.size && occupiedColumns[columnsCursor]) {
        columnsCursor++
    }
    while (columnsCursor < occupiedColumns.size && !occupiedColumns[columnsCursor]) {
        columnsCursor++
    }
    val movingStart = columnsCursor
    require(movingStart in 1 until canonical.width) {
        "Canonical Blooming K taskbar mark does not contain separable stem and arrow geometry"
    }
    return movingStart
}

internal fun desktopTaskbarMovingLayerOffset(
    canonical: BufferedImage,
    frame: Int,
): Int {
    val spec = desktopTaskbarIconFrame(frame)
    val movingStart = desktopTaskbarMovingLayerStart(canonical)
    // This finds the rightmost occupied column at or after movingStart, which is the arrow's right
    // edge.
    val movingRight = (canonical.width - 1 downTo movingStart).firstOrNull { x ->
        (0 until canonical.height).any { y -> (canonical.getRGB(x, y) ushr 24) > 8 }
    }
    checkNotNull(movingRight) { "Canonical Blooming K taskbar arrow is empty" }
    val arrowWidth = movingRight - movingStart + 1
    val remainingRun = canonical.width - movingStart
    // Take width 32, movingStart 20 and right edge 27, so arrowWidth is 8 and remainingRun is 12.
    // EnteringStem at progress 0.5 gives -ceil(4) = -4. ReturningFromRight at 0.5 gives round(6) =
    // 6, and at progress 1 it gives 0, matching Holding.
    return when (spec.phase) {
        DesktopTaskbarIconPhase.Holding -> 0
        DesktopTaskbarIconPhase.EnteringStem ->
            -ceil(arrowWidth.toDouble() * spec.motionProgress.toDouble()).toInt()
        DesktopTaskbarIconPhase.Hidden -> -arrowWidth
        DesktopTaskbarIconPhase.ReturningFromRight ->
            (remainingRun * (1f - spec.motionProgress)).roundToInt()
    }
}

internal fun renderDesktopTaskbarIconFrame(
    canonical: BufferedImage,
    frame: Int,
): BufferedImage {
    // The alpha composite applies to both layers because it is never reset between the two draws.
    val spec = desktopTaskbarIconFrame(frame)
    val movingStart = desktopTaskbarMovingLayerStart(canonical)
    val movingOffset = desktopTaskbarMovingLayerOffset(canonical, frame)
    return BufferedImage(
        canonical.width,
        canonical.height,
        BufferedImage.TYPE_INT_ARGB,
    ).also { image ->
        val graphics = image.createGraphics()
        try {
            graphics.composite = AlphaComposite.SrcOver.derive(spec.alpha)
            // The clip cuts the arrow off at movingStart. At offset -arrowWidth the shifted arrow
            // lies wholly left of the clip, which is how the Hidden phase shows no arrow.
            graphics.clip = Rectangle(
                movingStart,
                0,
                canonical.width - movingStart,
                canonical.height
            )
            // Source columns movingStart..width are drawn shifted horizontally by movingOffset.
            graphics.drawImage(
                canonical,
                movingStart + movingOffset,
                0,
                canonical.width + movingOffset,
                canonical.height,
                movingStart,
                0,
                canonical.width,
                canonical.height,
                null,
            )
            // The clip is removed so the stem columns 0..movingStart are drawn unshifted, on top
            // of any arrow pixels.
            graphics.clip = null
            graphics.drawImage(
                canonical,
                0,
                0,
                movingStart,
                canonical.height,
                0,
                0,
                movingStart,
                canonical.height,
                null,
            )
        } finally {
            graphics.dispose()
        }
    }
}

/**
 * The image is stretched to exactly width × height with no aspect-ratio preservation.
 */
internal fun scaleDesktopTaskbarIcon(
    image: BufferedImage,
    width: Int,
    height: Int,
): BufferedImage =
    BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { scaled ->
        val graphics = scaled.createGraphics()
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC,
            )
            graphics.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY,
            )
            graphics.drawImage(image, 0, 0, width, height, null)
        } finally {
            graphics.dispose()
        }
    }

internal fun encodeDesktopTaskbarIco(images: List<BufferedImage>): ByteArray {
    require(images.isNotEmpty()) { "At least one icon image is required" }
    // The ICO header stores the image count in a 16-bit field.
    require(images.size <= UShort.MAX_VALUE.toInt()) { "Too many icon images" }
    val encodedImages = images.map { image ->
        require(image.width == image.height) { "Taskbar icon images must be square" }
        // ICO directory entries hold each dimension in one byte, where 256 is written as 0.
        require(image.width in 1..256) { "Taskbar icon dimensions must be between 1 and 256" }
        ByteArrayOutputStream().use { output ->
            check(ImageIO.write(image, "png", output)) { "PNG encoder is unavailable" }
            output.toByteArray()
        }
    }
    // The header is 6 bytes plus 16 bytes per entry. With 3 images it is 54 bytes, and the first
    // PNG starts at offset 54.
    val headerSize = 6 + 16 * images.size
    val header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN)
    // The header fields are reserved 0, type 1 (icon), then the image count.
    header.putShort(0)
    header.putShort(1)
    header.putShort(images.size.toShort())
    var offset = headerSize
    images.zip(encodedImages).forEach { (image, encodedImage) ->
        header.put((if (image.width == 256) 0 else image.width).toByte())
        header.put((if (image.height == 256) 0 else image.height).toByte())
        // The remaining entry fields are color count 0, reserved 0, 1 plane and 32 bits per pixel.
        header.put(0)
        header.put(0)
        header.putShort(1)
        header.putShort(32)
        // Each entry records its PNG length and absolute offset, and the offset then advances past
        // that PNG, so the images are laid out back to back in list order.
        header.putInt(encodedImage.size)
        header.putInt(offset)
        offset += encodedImage.size
    }
    return ByteArrayOutputStream(headerSize + encodedImages.sumOf { it.size }).use { output ->
        output.write(header.array())
        encodedImages.forEach(output::write)
        output.toByteArray()
    }
}

/**
 * All three focus signals must hold, and the frame must not be iconified.
 */
internal fun desktopWindowFocusShouldClearAttention(
    extendedState: Int,
    isFocused: Boolean,
    isActive: Boolean,
    isNativeForeground: Boolean,
): Boolean =
    isFocused &&
        isActive &&
        isNativeForeground &&
        (extendedState and Frame.ICONIFIED) == 0

/**
 * This is true only for a transition out of iconified. ICONIFIED to NORMAL gives true, while
 * NORMAL to MAXIMIZED_BOTH gives false.
 */
internal fun desktopWindowStateMaySettleAttention(
    oldState: Int,
    newState: Int,
) =
    (oldState and Frame.ICONIFIED) != 0 &&
        (newState and Frame.ICONIFIED) == 0

/**
 * A null result is what makes request return false for a focused window.
 */
internal fun desktopTaskbarAttentionRequest(windowFocused: Boolean): DesktopTaskbarFlashRequest? =
    when {
        windowFocused -> null
        else -> DesktopTaskbarFlashRequest(14, DESKTOP_TASKBAR_FLASH_COUNT)
    }

/**
 * clearSurfaces sends this request through the same flash backend.
 */
internal val desktopTaskbarAttentionStopRequest = DesktopTaskbarFlashRequest(0, 0)
