package com.talvira.desktop

/** Notification categories that can be switched on or off separately. */
internal enum class NotificationCategory {
    Messages,
    Signals,
    Updates,
}
