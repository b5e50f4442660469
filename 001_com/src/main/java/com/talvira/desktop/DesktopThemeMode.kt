/*
 * Lists theme modes; next() cycles Light, Warm, Dark, then wraps to Light.
 */
package com.talvira.desktop

enum class DesktopThemeMode {
    Light,
    Warm,
    Dark,
    ;

    fun next(): DesktopThemeMode = entries[(ordinal + 1) % entries.size]
}
