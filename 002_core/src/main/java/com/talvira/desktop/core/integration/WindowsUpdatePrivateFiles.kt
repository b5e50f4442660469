package com.talvira.desktop.core.integration

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Owner-only files of the updater: state, accepted wrapper, handoff and downloads.
 */
internal object WindowsUpdatePrivateFiles {
    fun ensureDirectory(path: Path) {
        Files.createDirectories(path)
        require(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) { "Updater directory is not a plain directory" }
        restrictToOwner(path)
    }

    /** Owner-only: one full-access owner ACL entry, or rw-------/rwx------ without an ACL view. */
    fun restrictToOwner(path: Path) = DesktopSingleInstance.restrictToCurrentOwner(path)

    fun moveAtomic(source: Path, target: Path) {
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Opens the file and restricts it to the owner before any byte is written through the channel.
     */
    fun createOrOpenPrivate(path: Path, vararg options: OpenOption): FileChannel {
        val channel = FileChannel.open(path, *options)
        try {
            restrictToOwner(path)
        } catch (error: Throwable) {
            channel.close()
            throw error
        }
        return channel
    }

    /**
     * Writes an owner-only temporary file beside the target, forces it to disk and moves it over the
     * target atomically. The callbacks run just before and just after the replace.
     */
    fun writeAtomic(
        target: Path,
        bytes: ByteArray,
        onBeforeReplace: () -> Unit = {},
        onAfterReplace: () -> Unit = {},
    ) {
        val parent = checkNotNull(target.toAbsolutePath().parent) { "Updater file has no parent directory" }
        ensureDirectory(parent)
        val temp = Files.createTempFile(parent, ".${target.fileName}.", ".tmp")
        try {
            createOrOpenPrivate(temp, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                val data = ByteBuffer.wrap(bytes)
                while (data.hasRemaining()) channel.write(data)
                channel.force(true)
            }
            onBeforeReplace()
            moveAtomic(temp, target)
            onAfterReplace()
        } finally {
            Files.deleteIfExists(temp)
        }
    }
}
