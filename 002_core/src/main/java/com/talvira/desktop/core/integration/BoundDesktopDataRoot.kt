/*
 * Resolves a per-channel data directory under an application root, claims it with a marker file,
 * and exposes fixed file locations inside it. Opening walks the channel's relative directory one
 * component at a time. It refuses links, reparse nodes and any step whose real path is not a
 * direct child of the previous one. An existing marker must match the channel's expected bytes. A
 * missing marker is written only into an empty directory, atomically and with owner-only
 * permissions. Every node under the channel root is then checked again before an instance is
 * built.
 */
package com.talvira.desktop.core.integration

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest

/**
 * Only built by open, after the channel directory has been bound and scanned; both roots are real
 * paths.
 */
internal class BoundDesktopDataRoot private constructor(
    val canonicalApplicationRoot: Path,
    val canonicalChannelRoot: Path,
    val channel: DesktopDataChannel,
) {
    val storageBinding: DesktopStorageBinding = channel.storageBinding

    /**
     * Each location is only resolved under the channel root; nothing is created or checked here.
     */
    val paths: BoundDesktopDataPaths =
        BoundDesktopDataPaths(
            channelBindingMarker = canonicalChannelRoot.resolve(MARKER_FILE),
            session = canonicalChannelRoot.resolve("session.v1.dpapi"),
            drafts = canonicalChannelRoot.resolve("drafts.v1.dpapi"),
            textOutbox = canonicalChannelRoot.resolve("outbox.v1.json"),
            chatMutationOutbox = canonicalChannelRoot.resolve("chat-mutations.v1.json"),
            mediaOutbox = canonicalChannelRoot.resolve("media-outbox.v1.json"),
            receiptOutbox = canonicalChannelRoot.resolve("receipts.v1.json"),
            signalOutbox = canonicalChannelRoot.resolve("signals.v1.json"),
            v3ReadModelDatabase = canonicalChannelRoot.resolve("server-read-model.v3.sqlite3"),
            v3SnapshotStagingDatabase = canonicalChannelRoot.resolve("server-read-model.v3.sqlite3"),
            mediaCacheDirectory = canonicalChannelRoot.resolve("media-cache"),
            voiceCaptureDirectory = canonicalChannelRoot.resolve("voice-capture"),
            audioPreferences = canonicalChannelRoot.resolve("audio-preferences.v1"),
            notificationPreferences = canonicalChannelRoot.resolve("notification-preferences.v1"),
            uiPreferences = canonicalChannelRoot.resolve("ui-preferences.v1"),
        )

    /**
     * Throws IllegalArgumentException if any path reported by byLogicalName normalizes to
     * somewhere outside the channel root.
     */
    init {
        require(
            paths.byLogicalName().values.all {
                it.normalize().startsWith(canonicalChannelRoot)
            },
        )
    }

    companion object {
        const val MARKER_FILE = "channel-binding.v1"

        /**
         * Throws when the variable is unset or blank, so no other location is guessed.
         */
        fun defaultApplicationRoot(): Path =
            System.getenv("LOCALAPPDATA")
                ?.takeIf(String::isNotBlank)
                ?.let { Path.of(it, "TalviRa") }
                ?: throw DesktopDataRootException("LOCALAPPDATA is unavailable")

        fun openProduction(applicationRoot: Path = defaultApplicationRoot()): BoundDesktopDataRoot =
            open(applicationRoot, DesktopDataChannel.production())

        fun openIsolatedQa(applicationRoot: Path, config: IsolatedQaConfig): BoundDesktopDataRoot =
            open(applicationRoot, DesktopDataChannel.isolatedQa(config))

        /**
         * DesktopDataRootException passes through unchanged, and any other failure, such as an I/O
         * error, is wrapped so callers see one exception type.
         */
        private fun open(
            applicationRoot: Path,
            channel: DesktopDataChannel,
        ): BoundDesktopDataRoot = try {
            val app = canonicalRoot(applicationRoot)
            var root = app
            // Each component is created if missing and replaced by its real path, so root stays
            // canonical; with components ["qa", "run1"], root becomes app/qa and then app/qa/run1.
            channel.relativeDirectory.forEach { root = safeDirectory(app, root, it) }
            val marker = root.resolve(MARKER_FILE)
            val expected = channel.markerBytes()
            // With NOFOLLOW_LINKS a dangling link at the marker still counts as present, so
            // validateMarker rejects it instead of a new marker being written through it.
            if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
                validateMarker(marker, expected)
            } else {
                // An unbound channel directory may only be claimed while it is still empty.
                if (Files.list(root).use { it.findAny().isPresent }) {
                    throw DesktopDataRootException("Desktop data channel is nonempty but unbound")
                }
                writeMarker(root, marker, expected)
            }
            // This runs after the marker exists, so a freshly written marker is scanned too.
            rejectLinks(app, root)
            BoundDesktopDataRoot(app, root, channel)
        } catch (error: DesktopDataRootException) {
            throw error
        } catch (error: Exception) {
            throw DesktopDataRootException("Unable to bind the Desktop data channel", error)
        }

        /**
         * Missing ancestors are created; safeNode checks only the final node without following
         * links, while toRealPath resolves any links higher up.
         */
        private fun canonicalRoot(value: Path): Path {
            val path = value.toAbsolutePath().normalize()
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(path)
            }
            safeNode(path, directory = true)
            return path.toRealPath()
        }

        /**
         * A name like ".." or "a/b" can normalize to a path still inside app, but its real parent
         * is not parent, so the redirect check rejects it.
         */
        private fun safeDirectory(app: Path, parent: Path, name: String): Path {
            val path = parent.resolve(name).normalize()
            if (!path.startsWith(app)) {
                throw DesktopDataRootException("Desktop channel path escaped")
            }
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(path)
            }
            safeNode(path, directory = true)
            val real = path.toRealPath()
            if (!(real.startsWith(app) && real.parent == parent)) {
                throw DesktopDataRootException("Desktop channel is redirected")
            }
            return real
        }

        private fun validateMarker(path: Path, expected: ByteArray) {
            safeNode(path, directory = false)
            // The size is checked before reading so an oversized file is never loaded, and an
            // empty marker is refused too.
            if (Files.size(path) !in 1..4096) {
                throw DesktopDataRootException("Invalid channel marker size")
            }
            val actual = Files.readAllBytes(path)
            try {
                // isEqual takes time that does not depend on where the bytes differ, and the
                // finally block zeroes the read copy whether or not they match.
                if (!MessageDigest.isEqual(actual, expected)) {
                    throw DesktopDataRootException("Mismatched channel marker")
                }
            } finally {
                actual.fill(0)
            }
        }

        private fun writeMarker(root: Path, marker: Path, bytes: ByteArray) {
            // The temp file is created inside the channel root, so the later rename stays within
            // one directory.
            val temp = Files.createTempFile(root, ".channel-binding-", ".tmp")
            try {
                FileChannel.open(
                    temp,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                ).use { channel ->
                    val data = ByteBuffer.wrap(bytes)
                    // A single write may store only part of the buffer, hence the loop;
                    // force(true) flushes content and metadata before the rename.
                    while (data.hasRemaining()) channel.write(data)
                    channel.force(true)
                }
                // Permissions are narrowed before the rename, so the marker never appears at its
                // final name with broader access.
                ownerOnly(temp)
                try {
                    // If the file system cannot rename atomically, binding fails rather than leave
                    // a partly written marker visible.
                    Files.move(temp, marker, StandardCopyOption.ATOMIC_MOVE)
                } catch (error: AtomicMoveNotSupportedException) {
                    throw DesktopDataRootException("Atomic channel binding is unavailable", error)
                }
                // Reads the marker back through the same checks that an existing binding goes
                // through.
                validateMarker(marker, bytes)
            } finally {
                // After a successful move the temp path no longer exists and this does nothing;
                // after a failure it removes the leftover file.
                Files.deleteIfExists(temp)
            }
        }

        // Every node under the channel root must be a plain file or directory that resolves inside the application root.
        private fun rejectLinks(app: Path, root: Path) {
            // Files.walk does not follow links and includes root itself; the toRealPath check also
            // catches entries whose resolved location leaves app.
            Files.walk(root).use {
                it.forEach { path ->
                    safeNode(path, Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    if (!path.toRealPath().startsWith(app)) {
                        throw DesktopDataRootException("Channel content escaped")
                    }
                }
            }
        }

        /**
         * Attributes are read without following links, so a link is seen as itself; anything that
         * is neither a directory, a regular file nor a link counts as other and is refused as
         * well.
         */
        private fun safeNode(path: Path, directory: Boolean) {
            val attributes = Files.readAttributes(
                path,
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            if (attributes.isSymbolicLink || attributes.isOther) {
                throw DesktopDataRootException("Links or reparse nodes are forbidden")
            }
            if (directory) {
                if (!attributes.isDirectory) throw DesktopDataRootException("Expected a directory")
            } else {
                if (!attributes.isRegularFile) throw DesktopDataRootException("Expected a regular file")
            }
        }

        /**
         * This replaces the whole ACL with one entry granting the owner every permission, which
         * drops any inherited entries. Without an ACL view (off Windows) the file gets POSIX
         * owner-only permissions instead.
         */
        private fun ownerOnly(path: Path) {
            val view = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
            if (view == null) {
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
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
}
