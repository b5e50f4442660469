/*
 * Stores one DesktopSession as a single protected file and reads it back. save encodes the session
 * with SessionCodec, passes the bytes through the DataProtector, writes them to a temporary file
 * beside the target, restricts it to the owner and then atomically moves it into place. load runs
 * the same path in reverse (read, unprotect, decode) and rejects a session whose storage binding
 * differs from the one given at construction. Both directions zero their intermediate byte arrays
 * in finally blocks, and errors reach callers as SessionStorageException.
 */
package com.talvira.desktop.core.storage

import com.talvira.desktop.core.integration.DesktopStorageBinding
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

class DpapiSessionStore(
    private val sessionPath: Path = defaultSessionPath(),
    private val protector: DataProtector = DataProtector.platformDefault(),
    private val expectedBinding: DesktopStorageBinding? = null
) {
    fun save(session: DesktopSession) {
        // The equality check is null-aware, so a store built without a binding accepts only
        // sessions whose binding is also null.
        if (session.storageBinding != expectedBinding) {
            throw SessionStorageException("Desktop session does not belong to the selected network channel")
        }
        val plaintext = SessionCodec.encode(session)
        val protected = try {
            protector.protect(plaintext)
        } finally {
            // The encoded plaintext is zeroed even when protect throws, so it never outlives this
            // call.
            plaintext.fill(0)
        }
        try {
            val parent = sessionPath.toAbsolutePath().parent ?: throw SessionStorageException(
                "Desktop session directory is unavailable"
            )
            Files.createDirectories(parent)
            // Creating the temporary file in the target's own directory keeps the later move on
            // one file system, where an atomic rename is possible.
            val temporary = Files.createTempFile(parent, "session-", ".tmp")
            try {
                Files.write(
                    temporary,
                    protected,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
                )
                // Access is narrowed before the move, so the file at sessionPath never exists with
                // default permissions.
                restrictToOwner(temporary)
                try {
                    Files.move(
                        temporary,
                        sessionPath,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (error: AtomicMoveNotSupportedException) {
                    // There is no fallback to a non-atomic copy, so the save fails instead of
                    // leaving a half-replaced file.
                    throw SessionStorageException(
                        "Atomic Desktop session replacement is not supported",
                        error
                    )
                }
            } finally {
                // After a successful move the temporary path is gone and this does nothing; after
                // any failure it removes the leftover file.
                Files.deleteIfExists(temporary)
            }
        } catch (error: SessionStorageException) {
            // This is rethrown unchanged so that its specific message is not wrapped in the
            // generic save error below.
            throw error
        } catch (error: Exception) {
            throw SessionStorageException("Unable to save the protected Desktop session", error)
        } finally {
            protected.fill(0)
        }
    }

    fun load(): DesktopSession? {
        // A missing file means no saved session and yields null, not an error.
        if (!Files.exists(sessionPath)) return null
        val protected = try {
            Files.readAllBytes(sessionPath)
        } catch (error: Exception) {
            throw SessionStorageException("Unable to read the protected Desktop session", error)
        }
        val plaintext = try {
            protector.unprotect(protected)
        } catch (error: Exception) {
            throw SessionStorageException("Desktop session protection or integrity check failed", error)
        } finally {
            protected.fill(0)
        }
        try {
            val session = SessionCodec.decode(plaintext)
            if (session.storageBinding != expectedBinding) {
                // The decoded session is closed before rejecting it, so a session from another
                // channel is not left open.
                session.close()
                throw SessionStorageException("Desktop session belongs to another network channel")
            }
            return session
        } catch (error: SessionStorageException) {
            throw error
        } catch (error: Exception) {
            // Any decoding failure other than a binding mismatch is reported as a schema error.
            throw SessionStorageException("Desktop session schema validation failed", error)
        } finally {
            plaintext.fill(0)
        }
    }

    fun delete() {
        try {
            Files.deleteIfExists(sessionPath)
        } catch (error: Exception) {
            throw SessionStorageException("Unable to delete the protected Desktop session", error)
        }
    }

    internal fun deleteLocalForTest() = delete()

    // Replaces the file's ACL with a single entry granting only the owner access; without an ACL
    // view (off Windows) the file gets POSIX owner-only permissions instead.
    private fun restrictToOwner(path: Path) {
        val view = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
        if (view == null) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
            return
        }
        val owner = view.owner
        val ownerOnly = AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(owner)
            .setPermissions(AclEntryPermission.entries.toSet())
            .build()
        view.acl = listOf(ownerOnly)
    }

    companion object {
        fun defaultSessionPath(): Path {
            // A blank value counts as missing. Because this function is a default constructor
            // argument, the exception is thrown when a store is built without an explicit path.
            val localAppData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                ?: throw SessionStorageException("LOCALAPPDATA is unavailable")
            return Path.of(localAppData, "TalviRa", "session.v1.dpapi")
        }
    }
}
