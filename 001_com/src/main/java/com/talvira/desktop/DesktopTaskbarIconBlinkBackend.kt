package com.talvira.desktop

import java.awt.Frame

/** Starts and stops blinking of the window's taskbar icon. */
internal interface DesktopTaskbarIconBlinkBackend {
    fun start(window: Frame): Boolean

    /**
     * Stop takes the window explicitly, so one backend can serve several windows.
     */
    fun stop(window: Frame): Boolean
}
