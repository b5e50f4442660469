/*
 * Asks an already running owner over loopback to activate. It reads and decrypts a metadata file
 * to learn the owner's port, a shared key and a directory digest, and checks that digest against
 * this client's own data directory. It then answers the server's 32-byte challenge with a MAC and
 * reads a one-byte verdict. activate retries tryOnce every 25 ms until its deadline, and treats a
 * missing file or any exception as a reason to try again.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DataProtector
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

internal class DesktopActivationClient(
    private val metadataPath: Path,
    private val protectorFactory: () -> DataProtector,
    private val canonicalDataDirectory: Path,
) {
    fun activate(timeoutMillis: Int): DesktopActivationResult {
        // The timeout is bounded to 100 ms–10 s and also caps each connect and socket read within
        // one attempt; the deadline is checked only between attempts.
        require(timeoutMillis in 100..10_000)
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis.toLong())
        while (System.nanoTime() < deadline) {
            // A null result (no metadata file yet) and any thrown exception both lead to another
            // attempt after the short sleep.
            runCatching { tryOnce(timeoutMillis) }.getOrNull()?.let { return it }
            Thread.sleep(25)
        }
        return DesktopActivationResult.OwnerUnavailable
    }

    private fun tryOnce(timeoutMillis: Int): DesktopActivationResult? {
        if (!Files.isRegularFile(metadataPath)) return null
        val encrypted = Files.readAllBytes(metadataPath)
        val plaintext = try {
            protectorFactory().unprotect(encrypted)
        } finally {
            encrypted.fill(0)
        }
        val metadata = try {
            parseMetadata(plaintext)
        } finally {
            plaintext.fill(0)
        }
        val expectedDirectoryDigest = MessageDigest.getInstance("SHA-256")
            .digest(canonicalDataDirectory.toString().toByteArray(Charsets.UTF_8))
        val directoryMatches = MessageDigest.isEqual(expectedDirectoryDigest, metadata.directoryDigest)
        expectedDirectoryDigest.fill(0)
        // A digest mismatch means the metadata belongs to another data directory, so activate
        // returns this rejection at once instead of retrying.
        if (!directoryMatches) {
            metadata.close()
            return DesktopActivationResult.AuthenticationRejected
        }
        Socket().use { socket ->
            try {
                socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), metadata.port), timeoutMillis)
                socket.soTimeout = timeoutMillis
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())
                val challenge = ByteArray(32)
                input.readFully(challenge)
                val response = activationMac(metadata.key, metadata.directoryDigest, challenge)
                output.write(response)
                output.flush()
                // Only a verdict byte of 1 counts as delivered; end of stream throws here and so
                // causes a retry in activate.
                val accepted = input.readUnsignedByte() == 1
                challenge.fill(0)
                response.fill(0)
                return if (accepted) DesktopActivationResult.Delivered else DesktopActivationResult.AuthenticationRejected
            } finally {
                metadata.close()
            }
        }
    }

    private fun parseMetadata(bytes: ByteArray): ActivationMetadata {
        // 76 bytes = two 4-byte header ints, a 4-byte port, a 32-byte key and a 32-byte digest,
        // the same layout the server writes.
        require(bytes.size == 76) { "Invalid activation metadata size" }
        val buffer = ByteBuffer.wrap(bytes)
        require(buffer.int == 0x4B484941 && buffer.int == 1) { "Unsupported activation metadata" }
        val port = buffer.int
        require(port in 1..65535)
        val key = ByteArray(32)
        buffer.get(key)
        val directoryDigest = ByteArray(32)
        buffer.get(directoryDigest)
        return ActivationMetadata(port, key, directoryDigest)
    }
}
