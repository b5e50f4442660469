// DPAPI stand-in for non-Windows systems. Windows DPAPI (WindowsDpapiProtector) exists only on
// Windows; here DataProtector.platformDefault() finds this class through ServiceLoader. It encrypts
// for real with AES-256-GCM under a random key kept in an owner-only file (rw-------),
// $LOCALAPPDATA/TalviRa/stand-in-dpapi.key, created on first use.
package com.talvira.desktop.stubs

import com.talvira.desktop.core.storage.DataProtector
import java.nio.ByteBuffer
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class StandInDataProtector(private val keyFile: () -> Path) : DataProtector {
    constructor() : this(::defaultKeyFile)

    constructor(keyFile: Path) : this({ keyFile })

    private val random = SecureRandom()
    /**
     * The AES key is 32 random bytes from a file on disk; Windows DPAPI keeps no such file and
     * derives its key from the user's logon credentials.
     */
    private val key: SecretKeySpec by lazy { SecretKeySpec(loadOrCreateKey(keyFile()), "AES") }

    override fun protect(plaintext: ByteArray): ByteArray {
        require(plaintext.isNotEmpty()) { "Protected plaintext must not be empty" }
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(MAGIC)
        val sealed = cipher.doFinal(plaintext)
        // The output is the four magic bytes, then the 12-byte nonce, then the GCM ciphertext with
        // its 16-byte tag. This layout belongs to this class alone, unlike a DPAPI blob, so
        // neither can read the other's data.
        return ByteBuffer.allocate(MAGIC.size + nonce.size + sealed.size)
            .put(MAGIC)
            .put(nonce)
            .put(sealed)
            .array()
    }

    override fun unprotect(ciphertext: ByteArray): ByteArray {
        require(ciphertext.size > MAGIC.size + NONCE_BYTES + TAG_BITS / 8) { "Protected data is truncated" }
        require(ciphertext.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "Protected data has an unknown format" }
        val nonce = ciphertext.copyOfRange(MAGIC.size, MAGIC.size + NONCE_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(MAGIC)
        return cipher.doFinal(ciphertext, MAGIC.size + NONCE_BYTES, ciphertext.size - MAGIC.size - NONCE_BYTES)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
        const val KEY_BYTES = 32
        val MAGIC = "TSD1".toByteArray(Charsets.US_ASCII)
        val OWNER_ONLY = PosixFilePermissions.fromString("rw-------")

        fun defaultKeyFile(): Path {
            val base = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
                ?: throw IllegalStateException("LOCALAPPDATA is unavailable for the DPAPI stand-in key")
            return Path.of(base, "TalviRa", "stand-in-dpapi.key")
        }

        fun loadOrCreateKey(file: Path): ByteArray {
            if (!Files.exists(file)) {
                Files.createDirectories(file.toAbsolutePath().parent)
                val temporary = Files.createTempFile(
                    file.toAbsolutePath().parent,
                    ".stand-in-dpapi-",
                    ".tmp",
                    PosixFilePermissions.asFileAttribute(OWNER_ONLY),
                )
                try {
                    Files.write(temporary, ByteArray(KEY_BYTES).also(SecureRandom()::nextBytes))
                    // A hard link publishes the complete key only if no other process did first.
                    try {
                        Files.createLink(file, temporary)
                    } catch (_: FileAlreadyExistsException) {
                    }
                } finally {
                    Files.deleteIfExists(temporary)
                }
            }
            check(Files.getPosixFilePermissions(file) == OWNER_ONLY) { "DPAPI stand-in key file is not owner-only" }
            val bytes = Files.readAllBytes(file)
            check(bytes.size == KEY_BYTES) { "DPAPI stand-in key file is invalid" }
            return bytes
        }
    }
}
