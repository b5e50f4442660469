/*
 * Reads and writes a small key=value settings file that is accepted only when it carries the
 * expected schema version and the channel id and binding hash of the given DesktopStorageBinding.
 * load parses strictly and turns any problem into NotificationPrivacyStorageException. save
 * re-runs load on an existing file, so data of another channel or schema is refused rather than
 * overwritten. Writes go through an owner-restricted temp file that is then atomically moved over
 * the target.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.DesktopStorageBinding

import java.nio.charset.StandardCharsets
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

/** Owner-only local notification settings bound to one network channel. */
internal class BoundNotificationPrivacyFile(
    private val path: Path,
    private val binding: DesktopStorageBinding,
) {
    fun load(): DesktopNotificationSettings {
        // A missing file yields default settings, but an existing file that is empty or too large
        // is rejected below rather than defaulted.
        if (!Files.exists(path)) return DesktopNotificationSettings()
        return try {
            // The 1..4096 byte bound rejects an empty file and caps what readAllLines loads into
            // memory.
            require(Files.isRegularFile(path) && Files.size(path) in 1L..MAX_BYTES) {
                "Bound notification settings file is invalid"
            }
            val entries = linkedMapOf<String, String>()
            Files.readAllLines(path, StandardCharsets.UTF_8).forEach { line ->
                val separator = line.indexOf('=')
                // A line with no '=' or with an empty key (such as "=true") fails here, and so
                // does a blank line, since indexOf returns -1.
                require(separator > 0) { "Bound notification settings entry is invalid" }
                val key = line.substring(0, separator)
                // The value is everything after the first '=', so it may itself contain '='.
                val value = line.substring(separator + 1)
                // put returns the earlier value for a repeated key, so a second occurrence fails
                // even when both values are equal.
                require(key in REQUIRED_KEYS && entries.put(key, value) == null) {
                    "Bound notification settings contain an unknown or duplicate field"
                }
            }
            // This is set equality, so order is ignored. Together with the duplicate check above,
            // it means every required key appeared exactly once.
            require(entries.keys == REQUIRED_KEYS) { "Bound notification settings are incomplete" }
            require(entries.getValue("schema_version") == SCHEMA_VERSION) {
                "Bound notification settings schema is unsupported"
            }
            // Settings saved for another channel id or binding hash are refused instead of being
            // applied to this binding.
            require(
                entries.getValue("network_channel_id") == binding.channelId &&
                    entries.getValue("storage_binding_sha256") == binding.bindingSha256,
            ) { "Bound notification settings belong to another network channel" }
            // valueOf is case-sensitive and throws on an unknown privacy name, and the generic
            // catch below wraps that error.
            DesktopNotificationSettings(
                privacy = NotificationPrivacy.valueOf(entries.getValue("privacy")),
                messagesEnabled = strictBoolean(entries.getValue("messages_enabled")),
                signalsEnabled = strictBoolean(entries.getValue("signals_enabled")),
                updatesEnabled = strictBoolean(entries.getValue("updates_enabled")),
            )
        } catch (error: NotificationPrivacyStorageException) {
            // The storage exception is rethrown unchanged so the generic handler below does not
            // wrap it a second time.
            throw error
        } catch (error: Exception) {
            // The file on disk is left untouched on any failure, and the original cause is
            // attached.
            throw NotificationPrivacyStorageException(
                "Bound notification settings are incompatible; existing data was preserved",
                error,
            )
        }
    }

    fun save(value: DesktopNotificationSettings) {
        // Validating first makes save throw instead of replacing a corrupt or foreign file. Within
        // this class, the only way to write over such data is to call clear first.
        if (Files.exists(path)) load()
        // Keys are written in REQUIRED_KEYS order, one per line and each ending in a newline,
        // which is the format load expects.
        val content = buildString {
            append("schema_version=").append(SCHEMA_VERSION).append('\n')
            append("network_channel_id=").append(binding.channelId).append('\n')
            append("storage_binding_sha256=").append(binding.bindingSha256).append('\n')
            append("privacy=").append(value.privacy.name).append('\n')
            append("messages_enabled=").append(value.messagesEnabled).append('\n')
            append("signals_enabled=").append(value.signalsEnabled).append('\n')
            append("updates_enabled=").append(value.updatesEnabled).append('\n')
        }
        // toAbsolutePath gives even a bare relative file name a parent directory.
        val parent = path.toAbsolutePath().parent
            ?: throw NotificationPrivacyStorageException("Notification settings directory is unavailable")
        try {
            Files.createDirectories(parent)
            // Creating the temp file in the target's own directory keeps the later move on one
            // file store, which ATOMIC_MOVE requires.
            val temporary = Files.createTempFile(parent, ".notification-preferences-", ".tmp")
            try {
                Files.writeString(
                    temporary,
                    content,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                )
                // Access is narrowed before the move, so the target path never holds the content
                // with wider permissions.
                ownerOnly(temporary)
                try {
                    Files.move(
                        temporary,
                        path,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (error: AtomicMoveNotSupportedException) {
                    // Save fails outright instead of falling back to a non-atomic replace.
                    throw NotificationPrivacyStorageException(
                        "Atomic notification settings replacement is unavailable",
                        error,
                    )
                }
            } finally {
                // After a successful move the temp path no longer exists, so this only removes a
                // leftover from a failed write or move.
                Files.deleteIfExists(temporary)
            }
        } catch (error: NotificationPrivacyStorageException) {
            throw error
        } catch (error: Exception) {
            throw NotificationPrivacyStorageException("Unable to save bound notification settings", error)
        }
    }

    fun clear() {
        try {
            // A file that is already absent is not an error, and a later load then returns
            // defaults.
            Files.deleteIfExists(path)
        } catch (error: Exception) {
            throw NotificationPrivacyStorageException("Unable to clear bound notification settings", error)
        }
    }

    private fun ownerOnly(target: Path) {
        val view = Files.getFileAttributeView(target, AclFileAttributeView::class.java)
        if (view == null) {
            // Without an ACL view (off Windows), POSIX owner-only permissions restrict the file.
            Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-------"))
            return
        }
        // The whole ACL is replaced by one ALLOW entry giving the file's owner every permission,
        // so all other principals lose access.
        view.acl = listOf(
            AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(view.owner)
                .setPermissions(AclEntryPermission.entries.toSet())
                .build(),
        )
    }

    /**
     * Only the exact lowercase strings "true" and "false" are accepted, whereas String.toBoolean
     * would silently map any other text to false.
     */
    private fun strictBoolean(value: String): Boolean = when (value) {
        "true" -> true
        "false" -> false
        else -> throw IllegalArgumentException("Notification setting boolean is invalid")
    }

    private companion object {
        const val SCHEMA_VERSION = "2"
        const val MAX_BYTES = 4096L
        val REQUIRED_KEYS = linkedSetOf(
            "schema_version",
            "network_channel_id",
            "storage_binding_sha256",
            "privacy",
            "messages_enabled",
            "signals_enabled",
            "updates_enabled",
        )
    }
}
