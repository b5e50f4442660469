/*
 * Declares the single operation that displays a DesktopNotification.
 */
package com.talvira.desktop

internal interface DesktopNotifier {
    fun show(notification: DesktopNotification)
}
