package com.talvira.desktop

import java.awt.Frame
import java.awt.Window

internal class WindowsDesktopAttention(
    private val backend: DesktopFlashWindowBackend = JnaDesktopFlashWindowBackend,
    private val windowPresenter: DesktopTaskbarWindowPresenter = AwtDesktopTaskbarWindowPresenter,
    private val awtAttention: DesktopAwtUserAttentionBackend = AwtDesktopUserAttentionBackend,
    private val foregroundWindow: DesktopForegroundWindowBackend = JnaDesktopForegroundWindowBackend,
    private val iconBlink: DesktopTaskbarIconBlinkBackend = Win32DesktopTaskbarIconBlinkBackend(),
    private val timeoutScheduler: DesktopAttentionTimeoutScheduler = RealDesktopAttentionTimeoutScheduler,
) {
    private val timeoutLock = Any()
    private var timeoutGeneration = 0L
    private var timeoutHandle: DesktopAttentionTimeoutHandle? = null
    private var timeoutWindow: Frame? = null

    fun isForeground(window: Window): Boolean = foregroundWindow.isForeground(window)

    fun request(window: Frame?, windowFocused: Boolean): Boolean {
        val target = window ?: return false
        val request = desktopTaskbarAttentionRequest(windowFocused) ?: return false
        if (!windowPresenter.exposeMinimized(window)) return false

        val nativeRequested = backend.flash(target, request)
        // The AWT request is tried only when the native flash was not accepted.
        val awtRequested = !nativeRequested && awtAttention.request(window)
        val attentionRequested = nativeRequested || awtRequested
        // The icon blink starts only after some attention request succeeded.
        val iconBlinkRequested = attentionRequested && iconBlink.start(target)
        if (attentionRequested || iconBlinkRequested) scheduleTimeout(target)
        return attentionRequested || iconBlinkRequested
    }

    fun clear(window: Frame?): Boolean {
        val target = window ?: return false
        cancelTimeout(target)
        return clearSurfaces(target)
    }

    private fun scheduleTimeout(target: Frame) {
        synchronized(timeoutLock) {
            // Only one timeout exists at a time, so scheduling for a new window drops auto-clear
            // for the previous one.
            timeoutHandle?.cancel()
            timeoutGeneration += 1
            val generation = timeoutGeneration
            timeoutWindow = target
            // Attention is cleared automatically after ten minutes.
            timeoutHandle =
                timeoutScheduler.schedule(600_000L) {
                    expireTimeout(target, generation)
                }
        }
    }

    private fun cancelTimeout(target: Frame) {
        synchronized(timeoutLock) {
            // Only the window that owns the pending timeout cancels it; clearing any other window
            // leaves that timeout running.
            if (timeoutWindow === target) {
                timeoutGeneration += 1
                timeoutHandle?.cancel()
                timeoutHandle = null
                timeoutWindow = null
            }
        }
    }

    private fun expireTimeout(target: Frame, expectedGeneration: Long) {
        val shouldClear =
            synchronized(timeoutLock) {
                // A timer that fires after its window was cleared or a newer timeout was scheduled
                // finds a different generation or window and does nothing.
                if (timeoutWindow !== target || timeoutGeneration != expectedGeneration) {
                    return@synchronized false
                }
                timeoutGeneration += 1
                timeoutHandle = null
                timeoutWindow = null
                true
            }
        // Surfaces are cleared outside the lock, which only guards the timeout fields.
        if (shouldClear) clearSurfaces(target)
    }

    private fun clearSurfaces(target: Frame): Boolean {
        val iconRestored = iconBlink.stop(target)
        val nativeCleared = backend.flash(target, desktopTaskbarAttentionStopRequest)
        val awtCleared = awtAttention.clear()
        // Reports true if any single surface was cleared.
        return iconRestored || nativeCleared || awtCleared
    }

}
