package com.talvira.desktop

/**
 * Where a dictation model was found. Every value other than Missing counts as installed.
 */
enum class DesktopDictationModelStorage {
    Missing,
    /** Shipped in the application resources (`speech-models/<legacyDirectory>`). */
    Bundled,
    /** Downloaded and installed into `<models>/<storageDirectory>`. */
    Installed,
    /** Left by an earlier version in `<models>/<legacyDirectory>`. */
    Legacy,
}
