/*
 * Holds the file lock, its channel and an optional activation server that make this process the
 * owner of a data directory, and tears them down on close.
 */
package com.talvira.desktop.core.integration

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

internal class DesktopInstanceOwner(
    val canonicalDataDirectory: Path,
    private val metadataPath: Path,
    private val channel: FileChannel,
    private val lock: FileLock,
    private val activation: DesktopActivationServer?,
) : AutoCloseable, DesktopActivationSource {
    val activationAvailable: Boolean get() = activation != null
    private val closed = AtomicBoolean(false)

    override fun setActivationHandler(handler: (() -> Unit)?) {
        // Fails once closed; with no activation server the handler is ignored.
        check(!closed.get()) { "Single-instance owner is closed" }
        activation?.setHandler(handler)
    }

    override fun close() {
        // compareAndSet lets only the first close run teardown. The nested finally blocks release
        // the lock and close the channel even if stopping activation or deleting the metadata file
        // throws.
        if (!closed.compareAndSet(false, true)) return
        try {
            activation?.close()
            Files.deleteIfExists(metadataPath)
        } finally {
            try {
                lock.release()
            } finally {
                channel.close()
            }
        }
    }
}
