/*
 * Stores the privacy mode and per-category switches; by default the sender is shown and every
 * category is on.
 */
package com.talvira.desktop

internal data class DesktopNotificationSettings(
    val privacy: NotificationPrivacy = NotificationPrivacy.SenderOnly,
    val messagesEnabled: Boolean = true,
    val signalsEnabled: Boolean = true,
    val updatesEnabled: Boolean = true,
) {
    /**
     * Maps a category to its switch, so callers can test any category without naming its field.
     */
    fun enabled(category: NotificationCategory): Boolean = when (category) {
        NotificationCategory.Messages -> messagesEnabled
        NotificationCategory.Signals -> signalsEnabled
        NotificationCategory.Updates -> updatesEnabled
    }
}
