/*
 * Holds one chosen attachment: its path, MIME type, optional duration and caption.
 */
package com.talvira.desktop

import java.nio.file.Path

internal data class DesktopMediaSelection(
    val path: Path,
    val mimeType: String,
    val durationSeconds: Int? = null,
    val caption: String = "",
)
