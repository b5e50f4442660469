package com.talvira.desktop

import com.sun.jna.Platform
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.Timer

/**
 * Clears taskbar attention once the window has settled in the foreground for
 * DESKTOP_ATTENTION_FOCUS_SETTLE_MILLIS after gaining focus or leaving the iconified state.
 * Off Windows there is no native foreground check, so AWT focus and activation decide.
 */
internal fun installDesktopAttentionClearing(
    frame: Frame,
    attention: WindowsDesktopAttention,
    onCleared: () -> Unit = {},
): AutoCloseable {
    val settle = Timer(DESKTOP_ATTENTION_FOCUS_SETTLE_MILLIS) {
        val nativeForeground = !Platform.isWindows() || attention.isForeground(frame)
        if (desktopWindowFocusShouldClearAttention(frame.extendedState, frame.isFocused, frame.isActive, nativeForeground)) {
            attention.clear(frame)
            onCleared()
        }
    }.apply { isRepeats = false }
    val listener = object : WindowAdapter() {
        override fun windowGainedFocus(event: WindowEvent) = settle.restart()

        override fun windowStateChanged(event: WindowEvent) {
            if (desktopWindowStateMaySettleAttention(event.oldState, event.newState)) settle.restart()
        }
    }
    frame.addWindowFocusListener(listener)
    frame.addWindowStateListener(listener)
    return AutoCloseable {
        settle.stop()
        frame.removeWindowFocusListener(listener)
        frame.removeWindowStateListener(listener)
    }
}
