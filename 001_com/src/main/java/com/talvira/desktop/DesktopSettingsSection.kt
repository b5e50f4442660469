/*
 * Settings pages of the desktop app, in declaration order.
 */
package com.talvira.desktop

internal enum class DesktopSettingsSection {
    Appearance,
    Notifications,
    Startup,
    Dictation,
    Updates,
    Audio,
    Account,
}
