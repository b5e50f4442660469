/*
 * Animates a window's taskbar icon by cycling pre-rendered frames on a Swing timer, and restores
 * the window's own icons when stopped. start builds all frames up front on the event dispatch
 * thread, scaled to each of the window's icon sizes, so a tick only swaps lists. Per-window state
 * sits in a WeakHashMap keyed by frame and is touched only on the EDT through onEdt.
 */
package com.talvira.desktop

import java.awt.EventQueue
import java.awt.Frame
import java.awt.Image
import java.io.ByteArrayInputStream
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.Timer

internal class AwtDesktopTaskbarIconBlinkBackend : DesktopTaskbarIconBlinkBackend {
    private data class State(
        val originalIcons: List<Image>,
        val animationIcons: List<List<Image>>,
        val timer: Timer,
        var frame: Int = 0,
    )

    private val states = WeakHashMap<Frame, State>()

    /**
     * Any exception, such as a failed decode, becomes false instead of propagating.
     */
    override fun start(window: Frame): Boolean = runCatching {
        onEdt {
            if (!window.isDisplayable) return@onEdt false
            stopOnEdt(window)
            val canonical = ImageIO.read(ByteArrayInputStream(desktopTaskbarCanonicalBrandBytes(detectDesktopSystemIconTone())))
                ?: throw IllegalArgumentException("Canonical Blooming K taskbar mark is undecodable")
            // With no icons set, the decoded mark is the single original, so frames use its size
            // and stop restores it.
            val originalIcons = window.iconImages.ifEmpty { listOf(canonical) }
            val renderedCanonicalFrames = List(DESKTOP_TASKBAR_ICON_FRAME_COUNT) { frame ->
                renderDesktopTaskbarIconFrame(canonical, frame)
            }
            // Each frame holds one image per original icon; a non-positive reported width or
            // height falls back to the mark's.
            val animationIcons = renderedCanonicalFrames.map { rendered ->
                originalIcons.map { image ->
                    scaleDesktopTaskbarIcon(
                        rendered,
                        image.getWidth(null).takeIf { it > 0 } ?: canonical.width,
                        image.getHeight(null).takeIf { it > 0 } ?: canonical.height,
                    )
                }
            }
            window.iconImages = originalIcons
            // The listener reads state, which needs the timer to exist first, so it is assigned
            // afterwards, before timer.start.
            lateinit var state: State
            val timer = Timer(
                400,
                {
                    if (!window.isDisplayable) {
                        stopOnEdt(window)
                    } else {
                        // With a count of 4, frames go 0, 1, 2, 3, 0.
                        state.frame = (state.frame + 1) % DESKTOP_TASKBAR_ICON_FRAME_COUNT
                        window.iconImages = state.animationIcons[state.frame]
                    }
                },
            ).apply {
                isRepeats = true
                initialDelay = DESKTOP_TASKBAR_ICON_ANIMATION_INTERVAL_MILLIS
                delay = DESKTOP_TASKBAR_ICON_ANIMATION_INTERVAL_MILLIS
            }
            state = State(
                originalIcons = originalIcons,
                animationIcons = animationIcons,
                timer = timer,
            )
            states[window] = state
            timer.start()
            true
        }
    }.getOrDefault(false)

    override fun stop(window: Frame): Boolean = runCatching {
        onEdt { stopOnEdt(window) }
    }.getOrDefault(false)

    private fun stopOnEdt(window: Frame): Boolean {
        // Returns false if this window has no animation, so repeated stops do nothing.
        val state = states.remove(window) ?: return false
        state.timer.stop()
        if (window.isDisplayable) {
            window.iconImages = state.originalIcons
        }
        return true
    }

    private fun <T> onEdt(action: () -> T): T {
        // On the EDT the action runs inline, since invokeAndWait throws when called from that
        // thread.
        if (EventQueue.isDispatchThread()) return action()
        val result = AtomicReference<T>()
        EventQueue.invokeAndWait {
            result.set(action())
        }
        return result.get()
    }
}
