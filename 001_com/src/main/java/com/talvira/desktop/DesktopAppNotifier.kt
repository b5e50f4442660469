package com.talvira.desktop

import java.awt.EventQueue
import java.awt.Frame

/**
 * The app's notifier: each notification goes to the tray notification, the popup card and the
 * taskbar/tray attention through deliverDesktopNotification, on the event thread.
 */
internal class DesktopAppNotifier(
    private val window: () -> Frame?,
    private val tray: DesktopTrayController,
    private val popup: DesktopPopupNotificationSink,
    private val attention: WindowsDesktopAttention = WindowsDesktopAttention(),
) : DesktopNotifier {
    override fun show(notification: DesktopNotification) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater { show(notification) }
            return
        }
        val frame = window()
        deliverDesktopNotification(
            notification = notification,
            owner = frame,
            systemNotification = tray::notify,
            popupNotification = popup,
        ) {
            // Attention is for a window in the background only, like the taskbar request.
            val focused = frame?.isFocused == true
            if (!focused) tray.requestAttention()
            attention.request(frame, focused)
        }
    }
}
