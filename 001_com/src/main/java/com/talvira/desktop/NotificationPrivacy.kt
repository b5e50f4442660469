package com.talvira.desktop

/**
 * The names are persisted in the notification settings file, so they must not change.
 */
internal enum class NotificationPrivacy {
    Disabled,
    SenderOnly,
    DecryptedPreview,
}
