/*
 * Immutable description of an uploaded media item; duration may be null.
 */
package com.talvira.desktop.core.integration

data class QaUploadedMedia(
    val id: String,
    val mimeType: String,
    val sizeBytes: Int,
    val durationSeconds: Int?,
)
