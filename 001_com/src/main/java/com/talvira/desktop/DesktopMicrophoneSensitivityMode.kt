/*
 * The mode labels are the display text shown for each mode.
 */
package com.talvira.desktop

enum class DesktopMicrophoneSensitivityMode(val label: String) {
    Automatic("Автоматическая"),
    Manual("Вручную"),
}
