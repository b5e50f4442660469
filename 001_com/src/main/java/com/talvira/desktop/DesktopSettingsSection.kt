package com.talvira.desktop

private enum class DesktopSettingsSection {
    Appearance,
    Notifications,
    Startup,
    Dictation,
    Updates,
    Audio,
    Account,
}
