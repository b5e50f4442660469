/*
 * Holds at most one pair of drag and drop callbacks, which each bind call replaces. Drag-state and
 * drop events are forwarded to whichever pair is bound, and a drop returns false when none is
 * bound.
 */
package com.talvira.desktop

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

internal class DesktopExternalFileDropSource {
    private val binding = AtomicReference<DesktopExternalFileDropHandler?>()

    fun bind(onDragActive: (Boolean) -> Unit, onDrop: (List<Path>) -> Boolean): AutoCloseable {
        val next = DesktopExternalFileDropHandler(onDragActive, onDrop)
        binding.set(next)
        // Closing only clears the binding if no newer handler has replaced it.
        return AutoCloseable { binding.compareAndSet(next, null) }
    }

    internal fun dragActive(active: Boolean) {
        binding.get()?.onDragActive?.invoke(active)
    }

    internal fun drop(paths: List<Path>): Boolean = binding.get()?.onDrop?.invoke(paths) == true
}
