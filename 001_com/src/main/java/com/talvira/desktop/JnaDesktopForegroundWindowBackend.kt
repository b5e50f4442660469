/*
 * Reports whether an AWT window is the current Windows foreground window by comparing native
 * handle pointers.
 */
package com.talvira.desktop

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.Window

object JnaDesktopForegroundWindowBackend : DesktopForegroundWindowBackend {
    override fun isForeground(window: Window): Boolean {
        if (!Platform.isWindows() || !window.isDisplayable) return false
        return runCatching {
            // A null foreground handle, a non-Windows platform, an undisplayable window or any
            // thrown error all yield false.
            val foreground = User32.INSTANCE.GetForegroundWindow() ?: return@runCatching false
            foreground.pointer == WinDef.HWND(Native.getWindowPointer(window)).pointer
        }.getOrDefault(false)
    }
}
