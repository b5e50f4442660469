/*
 * Holds a card background's revision, SHA-256, MIME type and download URL.
 */
package com.talvira.desktop.core.integration

data class QaCardBackgroundDescriptor(
    val revision: Long,
    val sha256: String,
    val mimeType: String,
    val url: String
)
