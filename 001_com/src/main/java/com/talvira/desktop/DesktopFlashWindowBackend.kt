/*
 * Declares a backend that flashes a window for a request.
 */
package com.talvira.desktop

import java.awt.Window

internal interface DesktopFlashWindowBackend {
    fun flash(window: Window, request: DesktopTaskbarFlashRequest): Boolean
}
