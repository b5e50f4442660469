/*
 * Pairs a callback for drag-active changes with a drop callback that receives paths and returns a
 * Boolean.
 */
package com.talvira.desktop

import java.nio.file.Path

internal data class DesktopExternalFileDropHandler(
    val onDragActive: (Boolean) -> Unit,
    val onDrop: (List<Path>) -> Boolean,
)
