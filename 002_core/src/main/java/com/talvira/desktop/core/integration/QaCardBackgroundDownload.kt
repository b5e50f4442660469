/*
 * Outcome of a card background download: image bytes, ETag, or not-modified.
 */
package com.talvira.desktop.core.integration

data class QaCardBackgroundDownload(
    val notModified: Boolean,
    val bytes: ByteArray,
    val etag: String
)
