/*
 * Keeps one verified card background file per owner on disk, downloading only when the cached copy
 * is missing or fails size, content and SHA-256 checks. resolve writes the body to a temporary
 * file in the owner directory, verifies it, moves it into place, then deletes the owner's other
 * files. Owner directories are named by the SHA-256 hex of the owner id, and file names join
 * revision and hash, so a new revision or hash maps to a new path.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.QA_CARD_BACKGROUND_MAX_BYTES
import com.talvira.desktop.core.integration.QaCardBackgroundDescriptor
import com.talvira.desktop.core.integration.QaCardBackgroundDownload
import com.talvira.desktop.core.integration.cardBackgroundContentMatchesMime
import com.talvira.desktop.core.integration.cardBackgroundSha256
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.UUID

class DesktopContactCardBackgroundCache(private val root: Path) {
    fun resolve(
        ownerId: String,
        descriptor: QaCardBackgroundDescriptor,
        downloader: (QaCardBackgroundDescriptor, String?) -> QaCardBackgroundDownload,
    ): Path {
        val target = targetPath(ownerId, descriptor)
        // A valid cached file is returned without calling the downloader; an invalid one is
        // deleted before fetching.
        if (isValid(target, descriptor)) return target
        Files.deleteIfExists(target)
        val download = downloader(descriptor, null)
        require(!download.notModified) { "Card background cache cannot adopt a bodyless response" }
        // The response needs a body, an ETag equal to the descriptor hash in double quotes, and at
        // least one byte; otherwise IllegalArgumentException is thrown before anything is written.
        require(download.etag == "\"${descriptor.sha256}\"") { "Card background ETag mismatch" }
        require(download.bytes.isNotEmpty()) { "Card background response is empty" }
        try {
            val ownerRoot = target.parent
            Files.createDirectories(ownerRoot)
            // The temporary file shares the target's directory, so the move stays within one file
            // system.
            val temporary = ownerRoot.resolve(".${UUID.randomUUID()}.partial")
            try {
                Files.write(temporary, download.bytes)
                require(isValid(temporary, descriptor)) {
                    "Downloaded card background failed local verification"
                }
                try {
                    Files.move(
                        temporary,
                        target,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // Fall back to a plain replacement where atomic moves are unsupported.
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move this delete finds nothing; the downloaded array is
                // zeroed either way, so callers must not reuse it.
                Files.deleteIfExists(temporary)
                download.bytes.fill(0)
            }
            pruneOwner(ownerRoot, target.fileName.toString())
            return target
        } catch (error: Throwable) {
            // Any failure after the response checks, pruning included, removes the target before
            // rethrowing, so the next resolve downloads again.
            Files.deleteIfExists(target)
            throw error
        }
    }

    fun remove(ownerId: String) = deleteTree(ownerRoot(ownerId))

    fun clear() = deleteTree(root)

    internal fun targetPath(ownerId: String, descriptor: QaCardBackgroundDescriptor): Path {
        // "image/jpeg" gives the extension "jpg"; other types keep their subtype, such as "png".
        val extension = descriptor.mimeType.substringAfter('/').replace("jpeg", "jpg")
        return ownerRoot(ownerId).resolve("${descriptor.revision}-${descriptor.sha256}.$extension")
    }

    private fun isValid(path: Path, descriptor: QaCardBackgroundDescriptor): Boolean {
        if (!Files.isRegularFile(path)) return false
        val size = Files.size(path)
        // Empty files and files above QA_CARD_BACKGROUND_MAX_BYTES are rejected before being read
        // into memory.
        if (size !in 1..QA_CARD_BACKGROUND_MAX_BYTES.toLong()) return false
        val bytes = Files.readAllBytes(path)
        try {
            return cardBackgroundContentMatchesMime(bytes, descriptor.mimeType) &&
                MessageDigest.isEqual(
                    cardBackgroundSha256(bytes).toByteArray(Charsets.UTF_8),
                    descriptor.sha256.toByteArray(Charsets.UTF_8),
                )
        } finally {
            bytes.fill(0)
        }
    }

    private fun ownerRoot(ownerId: String): Path {
        val digest = MessageDigest.getInstance("SHA-256").digest(ownerId.toByteArray(Charsets.UTF_8))
        return root.resolve(digest.joinToString("") { "%02x".format(it) })
    }

    private fun pruneOwner(ownerRoot: Path, keepName: String) {
        if (!Files.isDirectory(ownerRoot)) return
        Files.list(ownerRoot).use { entries ->
            entries
                .filter { it.fileName.toString() != keepName }
                .forEach { Files.deleteIfExists(it) }
        }
    }

    private fun deleteTree(path: Path) {
        if (!Files.exists(path)) return
        Files.walk(path).use { entries ->
            entries
                .sorted(Comparator.reverseOrder())
                .forEach { Files.deleteIfExists(it) }
        }
    }
}
