/*
 * Declares one operation that shows a notification, with an owner window that may be null.
 */
package com.talvira.desktop

import java.awt.Window

internal interface DesktopPopupNotificationSink {
    fun show(notification: DesktopNotification, owner: Window?)
}
