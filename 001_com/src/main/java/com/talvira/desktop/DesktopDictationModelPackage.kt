package com.talvira.desktop

/**
 * Install descriptor of a verified model archive: the zip holds everything under [rootDirectory],
 * at most [maximumEntries] entries and [expandedByteLength] bytes once unpacked.
 */
data class DesktopDictationModelPackage(
    val language: DesktopDictationModelLanguage,
    val modelId: String,
    val rootDirectory: String,
    val byteLength: Long,
    val sha256: String,
    val expandedByteLength: Long,
    val maximumEntries: Int,
)
