/*
 * Bundles encoded image bytes with their MIME type and a sha256 string.
 */
package com.talvira.desktop

data class DesktopEncodedCardBackground(
    val bytes: ByteArray,
    val mimeType: String,
    val sha256: String,
)
