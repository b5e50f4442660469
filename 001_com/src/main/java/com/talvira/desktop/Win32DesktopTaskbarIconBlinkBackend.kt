/*
 * Blinks a window's taskbar entry on Windows by cycling a set of rendered overlay icons with a
 * Swing timer, and defers to the fallback backend elsewhere or when the native path fails. Start
 * builds every frame as native icon handles, opens a taskbar session, shows frame 0 and stores the
 * per-window state. Stop and every failure path stop the timer, close the session and destroy the
 * handles. All native work runs on the event dispatch thread.
 */
package com.talvira.desktop

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.EventQueue
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.Timer

internal class Win32DesktopTaskbarIconBlinkBackend(
    private val fallback: DesktopTaskbarIconBlinkBackend = AwtDesktopTaskbarIconBlinkBackend(),
) : DesktopTaskbarIconBlinkBackend {
    /**
     * Weak keys let a disposed frame's entry be collected. Handles are only released through
     * stopNativeOnEdt, though.
     */
    private val states = WeakHashMap<Frame, State>()

    override fun start(window: Frame): Boolean {
        if (!Platform.isWindows()) return fallback.start(window)
        // A thrown error and a false result are treated alike: either one hands the window to the
        // fallback.
        return runCatching { onEdt { startNativeOnEdt(window) } }.getOrDefault(false) || fallback.start(window)
    }

    override fun stop(window: Frame): Boolean {
        // This runs on every platform, because stopNativeOnEdt just returns false when no native
        // state was recorded.
        val nativeStopped = runCatching { onEdt { stopNativeOnEdt(window) } }.getOrDefault(false)
        return nativeStopped || fallback.stop(window)
    }

    private data class NativeIconPair(
        val big: WinDef.HICON,
        val small: WinDef.HICON,
    )

    private data class State(
        val hwnd: WinDef.HWND,
        val taskbar: TaskbarList3Session,
        val frames: List<NativeIconPair>,
        val timer: Timer,
        var frame: Int = 0,
    )

    private fun startNativeOnEdt(window: Frame): Boolean {
        if (!window.isDisplayable) return false
        /**
         * Clearing any earlier blink first means a repeated start does not leave a second timer
         * running or icon handles leaking.
         */
        stopNativeOnEdt(window)
        // The taskbar theme is sampled again on every start.
        val canonical = requireNotNull(
            ImageIO.read(
                ByteArrayInputStream(
                    desktopTaskbarCanonicalBrandBytes(detectDesktopSystemIconTone()),
                ),
            ),
        ) { "Canonical Blooming K taskbar mark is undecodable" }
        val frames = mutableListOf<NativeIconPair>()
        try {
            repeat(DESKTOP_TASKBAR_ICON_FRAME_COUNT) { frame ->
                val rendered = renderDesktopTaskbarIconFrame(canonical, frame)
                frames.add(
                    loadNativeIconPair(rendered)
                        ?: error("Unable to create native Blooming K taskbar frame $frame"),
                )
            }
        } catch (failure: Throwable) {
            // Only the pairs built before the failure are in the list, so those are the ones
            // destroyed.
            frames.forEach(::destroyNativeIconPair)
            throw failure
        }
        val hwnd = WinDef.HWND(Native.getWindowPointer(window))
        var taskbar: TaskbarList3Session? = null
        try {
            taskbar = TaskbarList3Session.open()
            check(taskbar.setOverlayIcon(hwnd, frames.first().small)) {
                "Windows taskbar rejected the Blooming K attention overlay"
            }
            // The timer's lambda needs the state, but the state needs the timer, so the reference
            // is assigned after construction.
            lateinit var state: State
            val timer = Timer(DESKTOP_TASKBAR_ICON_ANIMATION_INTERVAL_MILLIS) {
                if (!window.isDisplayable) {
                    stopNativeOnEdt(window)
                    return@Timer
                }
                // This wraps around. With 4 frames, index 3 goes back to 0.
                state.frame = (state.frame + 1) % state.frames.size
                val next = state.frames[state.frame]
                state.taskbar.setOverlayIcon(state.hwnd, next.small)
            }.apply {
                isRepeats = true
                // Frame 0 is already set as the overlay, so the first change waits a full
                // interval.
                initialDelay = DESKTOP_TASKBAR_ICON_ANIMATION_INTERVAL_MILLIS
            }
            state = State(hwnd = hwnd, taskbar = taskbar, frames = frames, timer = timer, frame = 0)
            states[window] = state
            timer.start()
            return true
        } catch (throwable: Throwable) {
            // The state was never stored here, so this cleanup is the only release of the session
            // and handles.
            taskbar?.close(hwnd)
            frames.forEach(::destroyNativeIconPair)
            throw throwable
        }
    }

    private fun stopNativeOnEdt(window: Frame): Boolean {
        val state = states.remove(window) ?: return false
        state.timer.stop()
        state.taskbar.close(state.hwnd)
        state.frames.forEach(::destroyNativeIconPair)
        return true
    }

    private fun loadNativeIconPair(rendered: BufferedImage): NativeIconPair? {
        val big = scaleDesktopTaskbarIcon(rendered, 64, 64)
        val small = scaleDesktopTaskbarIcon(rendered, 16, 16)
        // Both sizes are packed into one ICO. Each LoadImage call below picks the entry that
        // matches its requested size.
        val iconData = encodeDesktopTaskbarIco(listOf(small, big))
        val path = Files.createTempFile("blooming-k-taskbar-frame-", ".ico")
        return try {
            Files.write(path, iconData)
            // 1 = IMAGE_ICON, 16 = LR_LOADFROMFILE
            val bigHandle = User32.INSTANCE.LoadImage(null, path.toString(), 1, 64, 64, 16)
                ?: return null
            val bigIcon = WinDef.HICON(bigHandle)
            val smallHandle = User32.INSTANCE.LoadImage(null, path.toString(), 1, 16, 16, 16)
                ?: run {
                    User32.INSTANCE.DestroyIcon(bigIcon)
                    return null
                }
            NativeIconPair(bigIcon, WinDef.HICON(smallHandle))
        } finally {
            // The file is deleted once loading finishes, whether the handles loaded or not.
            Files.deleteIfExists(path)
        }
    }

    private fun destroyNativeIconPair(frame: NativeIconPair) {
        User32.INSTANCE.DestroyIcon(frame.big)
        User32.INSTANCE.DestroyIcon(frame.small)
    }

    /**
     * On another thread the call blocks until the action finishes. An exception thrown there
     * reaches the caller wrapped by invokeAndWait.
     */
    private fun <T> onEdt(action: () -> T): T {
        if (EventQueue.isDispatchThread()) return action()
        val result = AtomicReference<T>()
        EventQueue.invokeAndWait { result.set(action()) }
        return result.get()
    }

}
