/*
 * Stores media bytes as files named by validated keys in one directory and keeps their total size
 * within a byte bound by evicting the least recently used files. Each write goes to a temporary
 * file, gets owner-only permissions, and is then atomically moved into place. Recency comes from
 * last-modified stamps, which put and get refresh. Listing and mutating methods synchronize on the
 * instance. Construction deletes leftover partial files, and close deletes every cached file.
 */
package com.talvira.desktop.core.integration

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.deleteIfExists

class BoundedMediaCache(
    private val directory: Path,
    private val maxBytes: Long = 32L * 1024L * 1024L,
) : AutoCloseable {
    init {
        require(maxBytes > 0L)
        Files.createDirectories(directory)
        // A put that stops before its move leaves a partial file that is never renamed to a key,
        // so such files are removed at startup.
        removeInterruptedWrites()
    }

    @Synchronized
    fun put(mediaId: String, bytes: ByteArray): Path {
        // Capping one item at maxBytes means evict can always get under the bound, because the new
        // file is the one it spares.
        require(bytes.isNotEmpty() && bytes.size <= maxBytes) { "Media exceeds local cache bound" }
        val target = safePath(mediaId)
        // Creating the temporary file in the same directory lets the move be a rename within one
        // file system.
        val temp = Files.createTempFile(directory, PARTIAL_PREFIX, PARTIAL_SUFFIX)
        try {
            Files.write(temp, bytes, StandardOpenOption.TRUNCATE_EXISTING)
            // Permissions are set before the move, so the file never appears under its key with
            // default permissions.
            applyOwnerOnlyAcl(temp)
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (error: AtomicMoveNotSupportedException) {
                throw IllegalStateException("Atomic media cache replacement is not supported", error)
            }
        } finally {
            // After a successful move this is a no-op; on failure it removes the partial file.
            Files.deleteIfExists(temp)
        }
        // This stamp ranks the file as most recently used in evict's ordering.
        target.toFile().setLastModified(System.currentTimeMillis())
        evict(target)
        return target
    }

    @Synchronized
    fun get(mediaId: String): Path? = safePath(mediaId).takeIf { Files.isRegularFile(it, NOFOLLOW_LINKS) }
        ?.also { it.toFile().setLastModified(System.currentTimeMillis()) }

    @Synchronized fun remove(mediaId: String): Boolean = Files.deleteIfExists(safePath(mediaId))

    @Synchronized fun retainOnly(referencedMediaIds: Set<String>) {
        // Every key is validated before anything is deleted, so one unsafe key throws with the
        // directory untouched.
        referencedMediaIds.forEach(::safePath)
        if (!Files.exists(directory)) return
        Files.list(directory).use { paths ->
            paths.filter { Files.isRegularFile(it, NOFOLLOW_LINKS) }
                .forEach { path -> if (path.fileName.toString() !in referencedMediaIds) Files.deleteIfExists(path) }
        }
    }

    @Synchronized fun clear() {
        if (!Files.exists(directory)) return
        Files.list(directory).use { paths ->
            paths.filter { Files.isRegularFile(it, NOFOLLOW_LINKS) || Files.isSymbolicLink(it) }.forEach(Path::deleteIfExists)
        }
    }

    @Synchronized fun totalBytes(): Long = if (Files.exists(directory)) Files.list(directory).use { paths ->
        paths.filter { Files.isRegularFile(it, NOFOLLOW_LINKS) }.mapToLong(Files::size).sum()
    } else 0L

    @Synchronized
    fun fileCount(): Int = if (Files.exists(directory)) {
        Files.list(directory).use { paths -> paths.filter { Files.isRegularFile(it, NOFOLLOW_LINKS) }.count().toInt() }
    } else {
        0
    }
    fun capacityBytes(): Long = maxBytes

    private fun safePath(mediaId: String): Path {
        require(mediaId.matches(Regex("[A-Za-z0-9._-]{1,100}"))) { "Unsafe media cache key" }
        // The regex admits "." and "..", but normalizing turns them into the directory itself or
        // its parent, and the parent check then rejects them.
        return directory.resolve(mediaId).normalize().also { require(it.parent == directory.normalize()) }
    }

    // Deletes the least recently used files, sparing keep, until the cache fits its bound.
    private fun evict(keep: Path) {
        // Example: with a bound of 100 and a total of 130, deleting the oldest 20-byte file leaves
        // 110, and deleting a 15-byte file leaves 95, so eviction stops there.
        var total = totalBytes()
        if (total <= maxBytes) return
        Files.list(directory).use { paths ->
            paths.filter { Files.isRegularFile(it, NOFOLLOW_LINKS) && it != keep }
                .sorted(compareBy { Files.getLastModifiedTime(it).toMillis() })
                .toList()
        }.forEach { path ->
            total -= Files.size(path)
            Files.deleteIfExists(path)
            // Because forEach on a list is inline, this return exits evict itself.
            if (total <= maxBytes) return
        }
    }

    private fun removeInterruptedWrites() {
        Files.list(directory).use { paths ->
            paths.filter { path ->
                val name = path.fileName.toString()
                Files.isRegularFile(path, NOFOLLOW_LINKS) &&
                    name.startsWith(PARTIAL_PREFIX) &&
                    name.endsWith(PARTIAL_SUFFIX)
            }.forEach(Path::deleteIfExists)
        }
    }

    private fun applyOwnerOnlyAcl(path: Path) {
        val view = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
        if (view == null) {
            // Without an ACL view (off Windows), POSIX owner-only permissions restrict the file.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
            return
        }
        // The whole ACL is replaced by one entry that grants the owner every permission, so no
        // other principal has an entry.
        view.acl = listOf(
            AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(view.owner)
                .setPermissions(AclEntryPermission.entries.toSet())
                .build(),
        )
    }

    /**
     * Close empties the cache but leaves the directory in place.
     */
    override fun close() = clear()

    private companion object {
        const val PARTIAL_PREFIX = ".media-cache-"
        const val PARTIAL_SUFFIX = ".partial"
    }
}
