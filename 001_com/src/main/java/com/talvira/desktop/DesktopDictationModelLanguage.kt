/*
 * Languages offered for dictation, each with a display label, a storage directory name and a
 * legacy directory name.
 */
package com.talvira.desktop

enum class DesktopDictationModelLanguage(
    val label: String,
    internal val storageDirectory: String,
    internal val legacyDirectory: String
) {
    Russian("Русский", "ru", "vosk-model-small-ru-0.22"),
    English("English", "en", "vosk-model-small-en-us-0.15")
}
