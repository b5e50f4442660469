package com.talvira.desktop

import java.awt.Frame

/** Exposes a minimized desktop window through the taskbar. */
internal interface DesktopTaskbarWindowPresenter {
    /**
     * Returns whether the minimized window was exposed through the taskbar.
     */
    fun exposeMinimized(window: Frame): Boolean
}
