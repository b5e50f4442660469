package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DataProtector
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom

/**
 * One running Desktop per application data root: the first process holds an exclusive lock in the
 * root and answers activations; a later one becomes a secondary that asks the owner to show itself.
 */
internal object DesktopSingleInstance {
    private const val LOCK_FILE = "instance.lock"
    private const val METADATA_FILE = "activation.v1.protected"

    /** %LOCALAPPDATA%\TalviRa, the same root BoundDesktopDataRoot uses. */
    fun defaultDataDirectory(): Path = BoundDesktopDataRoot.defaultApplicationRoot()

    /**
     * bind runs with the lock held and receives the canonical root. The activation server is
     * optional: if it cannot start (no protector here, for example) the owner runs without it.
     */
    fun acquire(
        applicationRoot: Path,
        protectorFactory: () -> DataProtector,
        bind: (canonicalRoot: Path) -> BoundDesktopDataRoot,
    ): DesktopInstanceLaunch {
        val root = applicationRoot.toAbsolutePath().normalize()
        Files.createDirectories(root)
        val canonical = root.toRealPath()
        val metadataPath = canonical.resolve(METADATA_FILE)
        val lockPath = canonical.resolve(LOCK_FILE)
        val channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val lock = try {
            channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } catch (error: Throwable) {
            channel.close()
            throw error
        }
        if (lock == null) {
            channel.close()
            return DesktopInstanceLaunch.Secondary(metadataPath, protectorFactory, canonical)
        }
        try {
            restrictToCurrentOwner(lockPath)
            bind(canonical)
            val server = try {
                DesktopActivationServer(canonical, metadataPath, protectorFactory(), SecureRandom())
            } catch (_: Exception) {
                null
            }
            return DesktopInstanceLaunch.Owner(DesktopInstanceOwner(canonical, metadataPath, channel, lock, server))
        } catch (error: Throwable) {
            try {
                lock.release()
            } finally {
                channel.close()
            }
            throw error
        }
    }

    /**
     * Replaces the ACL with one full-access entry for the owner. Without an ACL view (off Windows)
     * it sets POSIX owner-only permissions: rw------- for files, rwx------ for directories.
     */
    fun restrictToCurrentOwner(path: Path) {
        val view = Files.getFileAttributeView(path, AclFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
        if (view == null) {
            val permissions = if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) "rwx------" else "rw-------"
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions))
            return
        }
        view.acl = listOf(
            AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(view.owner)
                .setPermissions(AclEntryPermission.entries.toSet())
                .build(),
        )
    }
}
