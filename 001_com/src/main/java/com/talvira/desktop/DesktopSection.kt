/*
 * Top-level desktop sections: the chat view and the settings view.
 */
package com.talvira.desktop

internal enum class DesktopSection {
    Chat,
    Settings,
}
