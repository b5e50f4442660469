/*
 * Verifies a signed, single-use launch ticket file and turns it into an InstalledQaLaunchRequest.
 * consume reads the owner-only ticket, parses its canonical JSON wrapper, checks the Ed25519
 * signature over the exact payload bytes, then checks the payload fields against the expected
 * identity, the clock and the ticket's own directory. Only after those checks does consumeOnce
 * write a nonce marker, prepare the profile directory and remove the ticket. Failures other than
 * InstalledQaLaunchTicketException are wrapped in one.
 */
package com.talvira.desktop.core.integration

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
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Clock
import java.time.Duration
import java.util.EnumSet
import java.util.Locale
import java.util.UUID

/**
 * Holds one accepted key id and its X.509-encoded Ed25519 public key; the clock supplies the
 * current instant for the activation and expiry checks.
 */
internal class InstalledQaLaunchTicketVerifier(
    private val keyId: String,
    private val publicKeyX509: ByteArray,
    private val clock: Clock = Clock.systemUTC(),
) {
    init {
        // A lowercase letter or digit, then up to 95 more of lowercase, digit, dot, underscore or
        // hyphen: at most 96 characters, the same limit used when reading key_id.
        require(keyId.matches(Regex("[a-z0-9][a-z0-9._-]{0,95}")))
        require(publicKeyX509.size in 32..256)
    }

    fun consume(
        ticketPath: Path,
        expectedIdentity: InstalledQaLaunchIdentity,
        productionApplicationRoot: Path,
    ): InstalledQaLaunchRequest = try {
        val resolvedTicket = ticketPath.toAbsolutePath().normalize()
        // Checked on the original path, because toAbsolutePath above would make a relative path
        // absolute.
        require(ticketPath.isAbsolute) { "Installed QA ticket path must be absolute" }
        requireRegularOwnerOnly(resolvedTicket)
        val ticketSize = Files.size(resolvedTicket)
        // The size is checked before reading, so an oversized file is never loaded; an empty file
        // is rejected too.
        require(ticketSize in 1..MaxTicketBytes) { "Installed QA ticket is oversized" }
        val ticketBytes = Files.readAllBytes(resolvedTicket)
        val wrapper = WindowsUpdateCanonicalJson.parse(ticketBytes, MaxTicketBytes)
            .asTicketObject("installed QA ticket wrapper")
        wrapper.requireTicketKeys(WRAPPER_KEYS)
        require(wrapper.ticketLong("schema_version") == SCHEMA_VERSION) {
            "Unknown installed QA ticket wrapper schema"
        }
        require(wrapper.ticketString("key_id", 96) == keyId) { "Unknown installed QA ticket key" }
        val payloadBytes = wrapper.ticketBase64("canonical_payload_base64", MaxPayloadBytes)
        val signature = wrapper.ticketBase64("detached_signature_base64", 128)
        // An Ed25519 signature is exactly 64 bytes; the 128 cap only bounds decoding.
        require(signature.size == 64) { "Invalid installed QA ticket signature length" }
        val payloadJson = WindowsUpdateCanonicalJson.parse(payloadBytes, MaxPayloadBytes)
        // Re-serializing and comparing bytes means the signed bytes are the only accepted spelling
        // of this content, so whitespace or key-order variants are rejected.
        require(payloadBytes.contentEquals(WindowsUpdateCanonicalJson.canonicalBytes(payloadJson))) {
            "Installed QA payload is not exact canonical JSON"
        }
        // The signature is checked before any payload field is trusted.
        verifySignature(payloadBytes, signature)
        val payload = payloadJson.asTicketObject("installed QA payload")
        payload.requireTicketKeys(PAYLOAD_KEYS)
        require(payload.ticketLong("schema_version") == SCHEMA_VERSION) { "Unknown installed QA payload schema" }
        require(payload.ticketString("purpose", 64) == Purpose) { "Wrong installed QA ticket purpose" }
        require(payload.ticketString("key_id", 96) == keyId) { "Installed QA payload key mismatch" }
        require(payload.ticketString("application_id", 96) == expectedIdentity.applicationId) {
            "Installed QA application identity mismatch"
        }
        require(payload.ticketString("package_version", 32) == expectedIdentity.packageVersion) {
            "Installed QA package version mismatch"
        }
        require(payload.ticketLong("release_sequence") == expectedIdentity.releaseSequence) {
            "Installed QA release sequence mismatch"
        }
        val runIdText = payload.ticketString("run_id", 36)
        val runId = UUID.fromString(runIdText)
        // fromString accepts short forms, e.g. "1-2-3-4-5" becomes
        // "00000001-0002-0003-0004-000000000005" and is rejected here; uppercase text passes
        // because it is lowercased first.
        require(runId.toString() == runIdText.lowercase(Locale.ROOT)) { "Installed QA run ID is not canonical" }
        val issuedAt = payload.ticketInstant("issued_at_utc")
        val expiresAt = payload.ticketInstant("expires_at_utc")
        val validDuration = Duration.between(issuedAt, expiresAt)
        // Lifetime must be positive and at most ten minutes, e.g. issued 12:00:00 and expiring
        // 12:10:01 is rejected.
        require(!validDuration.isNegative && !validDuration.isZero && validDuration <= MaxLifetime) {
            "Installed QA ticket lifetime is invalid"
        }
        val now = clock.instant()
        // Allows 30 seconds of early use: issued 12:00:30 is accepted at 12:00:00 but not at
        // 11:59:59. Expiry has no skew allowance.
        require(!now.isBefore(issuedAt.minus(MaxClockSkew))) { "Installed QA ticket is not active yet" }
        require(now.isBefore(expiresAt)) { "Installed QA ticket has expired" }
        val nonce = payload.ticketBase64("nonce_base64", 32)
        // The decode cap is 32, so this rejects only shorter nonces.
        require(nonce.size == 32) { "Installed QA ticket nonce length is invalid" }
        val config = IsolatedQaConfig.create(payload.ticketString("api_base_url", 256))
        val ticketParent = checkNotNull(resolvedTicket.parent) { "Installed QA ticket parent is missing" }
        requireDirectoryOwnerOnly(ticketParent)
        val requestedRoot = Path.of(payload.ticketString("application_root", 1024))
            .toAbsolutePath()
            .normalize()
        val expectedRoot = ticketParent.resolve("profile").toAbsolutePath().normalize()
        // E.g. a ticket at /q/t.json may only name /q/profile.
        require(requestedRoot == expectedRoot) { "Installed QA root must be the ticket-owned profile directory" }
        val productionRoot = productionApplicationRoot.toAbsolutePath().normalize()
        // Rejects nesting either way, e.g. production /data with requested /data/q/profile.
        require(!requestedRoot.startsWith(productionRoot) && !productionRoot.startsWith(requestedRoot)) {
            "Installed QA root overlaps the Product data root"
        }
        // Runs last, so a ticket that fails any check above is never consumed.
        consumeOnce(resolvedTicket, ticketParent, requestedRoot, nonce)
        InstalledQaLaunchRequest(runId, config, requestedRoot)
    } catch (error: InstalledQaLaunchTicketException) {
        throw error
    } catch (error: Throwable) {
        throw InstalledQaLaunchTicketException("Installed QA launch ticket was rejected", error)
    }

    private fun verifySignature(payloadBytes: ByteArray, signature: ByteArray) {
        // The key is decoded on every verification.
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(publicKeyX509))
        val verifier = Signature.getInstance("Ed25519").apply { initVerify(key); update(payloadBytes) }
        require(verifier.verify(signature)) { "Installed QA ticket signature is invalid" }
    }

    private fun consumeOnce(ticket: Path, ticketParent: Path, applicationRoot: Path, nonce: ByteArray) {
        // CREATE_NEW makes a second use of the same nonce fail.
        val nonceHash = sha256(nonce).take(32)
        val marker = ticketParent.resolve(".ticket-consumed-$nonceHash")
        Files.write(
            marker,
            "consumed\n".toByteArray(Charsets.UTF_8),
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
        )
        setOwnerOnly(marker)
        // With NOFOLLOW_LINKS a symlink counts as existing, so it then fails the directory check
        // instead of being followed.
        if (!Files.exists(applicationRoot, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(applicationRoot)
            setOwnerOnly(applicationRoot)
        } else {
            requireDirectoryOwnerOnly(applicationRoot)
        }
        val consumedName = ticket.fileName.toString() + ".consumed"
        val consumed = ticket.resolveSibling(consumedName)
        // The atomic rename either fully happens or throws, and the ticket is deleted only under
        // its new name.
        Files.move(ticket, consumed, StandardCopyOption.ATOMIC_MOVE)
        Files.delete(consumed)
    }

    private fun requireRegularOwnerOnly(path: Path) {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        // Because links are not followed, a symlink to a regular file reports as a link and is
        // rejected.
        require(attributes.isRegularFile && !attributes.isSymbolicLink && !attributes.isOther) {
            "Installed QA ticket must be a regular file"
        }
        requireOwnerOnly(path)
    }

    private fun requireDirectoryOwnerOnly(path: Path) {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(attributes.isDirectory && !attributes.isSymbolicLink && !attributes.isOther) {
            "Installed QA ticket directory is unsafe"
        }
        requireOwnerOnly(path)
    }

    private fun requireOwnerOnly(path: Path) {
        val view = Files.getFileAttributeView(path, AclFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
        if (view == null) {
            // Off Windows: POSIX permissions must grant nothing to the group or to others.
            val permissions = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS)
            // Any group or other bit fails, e.g. rw-r-----; mode 000 fails the emptiness check.
            require(permissions.isNotEmpty() && permissions.all { it in OwnerPermissions }) {
                "Installed QA path is not owner-only"
            }
            return
        }
        val owner = view.owner
        val acl = view.acl
        // Every entry must allow and name the owner, so any DENY entry or any other principal
        // fails; an empty ACL is rejected.
        require(acl.isNotEmpty() && acl.all { it.type() == AclEntryType.ALLOW && it.principal() == owner }) {
            "Installed QA path is not owner-only"
        }
    }

    private fun setOwnerOnly(path: Path) {
        val view = Files.getFileAttributeView(path, AclFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
        if (view == null) {
            // Off Windows: rw------- for files, rwx------ for directories.
            val permissions = if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) "rwx------" else "rw-------"
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions))
            return
        }
        val owner = view.owner
        // Replaces the whole ACL with one entry granting the owner every permission, which is
        // exactly what requireOwnerOnly accepts.
        view.acl = listOf(
            AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(EnumSet.allOf(AclEntryPermission::class.java))
                .build(),
        )
    }

    /**
     * Lowercase hex, two characters per byte, 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Limits shared by consume: sizes, lifetime, clock skew and the accepted POSIX bits.
     */
    companion object {
        private const val SCHEMA_VERSION = 1L
        const val Purpose = "installed-exe-isolated-qa"
        const val MaxTicketBytes = 16 * 1024
        const val MaxPayloadBytes = 12 * 1024
        val MaxLifetime: Duration = Duration.ofMinutes(10)
        val MaxClockSkew: Duration = Duration.ofSeconds(30)
        /**
         * Any POSIX permission outside these three makes requireOwnerOnly fail.
         */
        private val OwnerPermissions = setOf(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE,
        )
        /**
         * The key set the wrapper object is checked against before any field is read.
         */
        private val WRAPPER_KEYS = setOf(
            "schema_version",
            "key_id",
            "canonical_payload_base64",
            "detached_signature_base64",
        )
        /**
         * The key set the signed payload object is checked against.
         */
        private val PAYLOAD_KEYS = setOf(
            "schema_version",
            "purpose",
            "key_id",
            "application_id",
            "package_version",
            "release_sequence",
            "run_id",
            "api_base_url",
            "application_root",
            "issued_at_utc",
            "expires_at_utc",
            "nonce_base64",
        )
    }
}
