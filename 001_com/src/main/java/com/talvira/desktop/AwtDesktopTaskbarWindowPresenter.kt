package com.talvira.desktop

import java.awt.Frame

internal object AwtDesktopTaskbarWindowPresenter : DesktopTaskbarWindowPresenter {
    override fun exposeMinimized(window: Frame): Boolean {
        if (!window.isDisplayable) {
            return false
        }
        // An already visible window counts as exposed and its state is left as it is.
        if (window.isVisible) {
            return true
        }

        // Show the hidden window in iconified state so it appears on the taskbar.
        window.extendedState = Frame.ICONIFIED
        window.isVisible = true
        // Reports what the platform actually applied.
        return window.isVisible && (window.extendedState and Frame.ICONIFIED) != 0
    }
}
