/*
 * Builds a Compose drag-and-drop target that takes files dropped from the desktop and passes them
 * to a DesktopExternalFileDropSource, and reads the same kind of file list from the system
 * clipboard. Each drop is turned into a short list of absolute, normalized, existing regular
 * files. The target reports drag-active changes to the source and forwards a drop only when at
 * least one path survives.
 */
package com.talvira.desktop

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Caps the list desktopDroppedPaths returns: with three distinct regular files dropped, only the
 * first two are kept.
 */
internal const val MAX_DROPPED_FILES_TO_VALIDATE: Int = 2

/**
 * Keeps only File entries, normalizes them so "a/../b.txt" and "b.txt" become one path, drops
 * directories and missing files, then caps the count; any exception yields an empty list.
 */
internal fun desktopDroppedPaths(transferable: Transferable): List<Path> =
    runCatching {
        (transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*> ?: emptyList<Any>())
            .filterIsInstance<File>()
            .map { it.toPath().toAbsolutePath().normalize() }
            .filter(Files::isRegularFile)
            .distinct()
            .take(MAX_DROPPED_FILES_TO_VALIDATE)
    }.getOrDefault(emptyList())

internal fun desktopClipboardPaths(clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard): List<Path> =
    runCatching {
        // An empty clipboard gives null contents, which becomes an empty list, as does any failure
        // to read it.
        clipboard.getContents(null)?.let(::desktopDroppedPaths).orEmpty()
    }.getOrDefault(emptyList())

@OptIn(ExperimentalComposeUiApi::class)
private fun containsDesktopFiles(event: DragAndDropEvent): Boolean = runCatching {
    event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
}.getOrDefault(false)

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun Modifier.desktopExternalFileDropTarget(source: DesktopExternalFileDropSource?): Modifier {
    // The target is remembered once, so it reads the source through this state to reach the latest
    // value.
    val currentSource by rememberUpdatedState(source)
    val target = remember {
        object : DragAndDropTarget {
            override fun onStarted(event: DragAndDropEvent) {
                currentSource?.dragActive(true)
            }

            override fun onEntered(event: DragAndDropEvent) {
                currentSource?.dragActive(true)
            }

            override fun onExited(event: DragAndDropEvent) {
                currentSource?.dragActive(false)
            }

            override fun onEnded(event: DragAndDropEvent) {
                currentSource?.dragActive(false)
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // The drag indicator is cleared before the paths are checked, so it also turns off
                // when the drop is rejected.
                currentSource?.dragActive(false)
                val paths = desktopDroppedPaths(event.awtTransferable)
                // Returns false without calling the source when no paths survive, when the source
                // is null, or when no handler is bound.
                return paths.isNotEmpty() && currentSource?.drop(paths) == true
            }
        }
    }
    return if (source == null) this else dragAndDropTarget(
        shouldStartDragAndDrop = ::containsDesktopFiles,
        target = target,
    )
}
