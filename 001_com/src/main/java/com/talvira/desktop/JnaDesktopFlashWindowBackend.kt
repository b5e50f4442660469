/*
 * Flashes a window's Windows taskbar button through User32 FlashWindowEx, copying flags, count and
 * timeout unchanged from the request.
 */
package com.talvira.desktop

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.awt.Window

internal object JnaDesktopFlashWindowBackend : DesktopFlashWindowBackend {
    override fun flash(window: Window, request: DesktopTaskbarFlashRequest): Boolean {
        // Off Windows, or before the window has a native peer, there is no handle to flash.
        if (!Platform.isWindows() || !window.isDisplayable) return false
        // Any thrown error becomes false; otherwise FlashWindowEx's own return value is passed
        // through.
        return runCatching {
            val info = WinUser.FLASHWINFO()
            // cbSize must hold the structure's byte size for the Win32 call.
            info.cbSize = info.size()
            info.hWnd = WinDef.HWND(Native.getWindowPointer(window))
            info.dwFlags = request.flags
            info.uCount = request.count
            info.dwTimeout = request.timeoutMillis
            User32.INSTANCE.FlashWindowEx(info)
        }.getOrDefault(false)
    }
}
