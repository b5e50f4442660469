/*
 * Declares a backend that reports whether a window is foreground.
 */
package com.talvira.desktop

import java.awt.Window

internal interface DesktopForegroundWindowBackend {
    fun isForeground(window: Window): Boolean
}
