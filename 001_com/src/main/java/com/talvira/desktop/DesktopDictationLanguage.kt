/*
 * Lists the dictation language choices, each with a full and a short label.
 */
package com.talvira.desktop

enum class DesktopDictationLanguage(
    val label: String,
    val shortLabel: String
) {
    Auto("Авто", "Авто"),
    Russian("Русский", "RU"),
    English("English", "EN")
}
