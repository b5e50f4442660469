/*
 * Encrypts and decrypts chat content with AES-256-GCM under one 32-byte conversation key,
 * producing dot-joined envelopes of version, nonce and ciphertext. Text goes through a blank check
 * and then the public encryptBytes, which draws a random nonce and hands off to the internal
 * overload that runs the cipher. decryptBytes checks the envelope shape and encodings before GCM
 * verifies the tag, and close zeroes the key copy.
 */
package com.talvira.desktop.core.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class ChatCrypto(keyBytes: ByteArray) : AutoCloseable {
    /**
     * Copied so that later changes to the caller's array cannot alter this instance's key.
     */
    private val keyBytes = keyBytes.copyOf()
    private val random = SecureRandom()

    init {
        require(keyBytes.size == 32) { "Conversation key must be 256 bits" }
    }

    fun encryptText(plainText: String): String {
        require(plainText.isNotBlank()) { "Chat message cannot be blank" }
        return encryptBytes(plainText.toByteArray())
    }

    fun encryptBytes(plainBytes: ByteArray): String {
        // A fresh nonce per message, since GCM must never reuse a nonce under the same key.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        return encryptBytes(plainBytes, nonce)
    }

    // Envelope format: "v1.<nonce>.<ciphertext>", both parts unpadded base64url.
    internal fun encryptBytes(plainBytes: ByteArray, nonce: ByteArray): String {
        require(plainBytes.isNotEmpty()) { "Encrypted content cannot be empty" }
        require(nonce.size == NONCE_BYTES) { "Chat nonce must be 12 bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // The fixed AAD is authenticated but not stored, so decryption must supply identical bytes
        // or the tag check fails.
        cipher.updateAAD(AAD)
        val ciphertext = cipher.doFinal(plainBytes)
        // Example: 5 plaintext bytes become 21 ciphertext bytes with the 16-byte tag, which encode
        // to 28 characters; the nonce encodes to 16.
        return "$VERSION.${encoder.encodeToString(nonce)}.${encoder.encodeToString(ciphertext)}"
    }

    fun decryptText(envelope: String): String = String(decryptBytes(envelope))

    fun decryptBytes(envelope: String): ByteArray {
        // Base64url never contains dots, so a well-formed envelope splits into exactly three
        // parts.
        val parts = envelope.split('.')
        require(parts.size == 3 && parts[0] == VERSION) { "Unsupported chat envelope" }
        val nonce = decode(parts[1], "chat nonce")
        require(nonce.size == NONCE_BYTES) { "Chat nonce must be 12 bytes" }
        val ciphertext = decode(parts[2], "chat ciphertext")
        // GCM appends a 16-byte tag, so anything shorter cannot be valid.
        require(ciphertext.size >= TAG_BITS / 8) { "Chat ciphertext is missing its authentication tag" }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(AAD)
        // Throws when the tag does not match, for example with a wrong key, altered data or
        // different AAD.
        return cipher.doFinal(ciphertext)
    }

    override fun close() = keyBytes.fill(0)

    private fun decode(value: String, label: String): ByteArray {
        require(
            value.isNotEmpty() && !value.contains('=') &&
                value.all { it.isLetterOrDigit() || it == '-' || it == '_' },
        ) { "$label is not unpadded base64url" }
        return try {
            // Re-encoding must reproduce the input, which rejects strings whose unused trailing
            // bits are nonzero.
            decoder.decode(value).also { decoded ->
                require(encoder.encodeToString(decoded) == value) { "$label is not canonical base64url" }
            }
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("$label contains invalid base64url", error)
        }
    }

    companion object {
        private const val VERSION = "v1"
        private const val NONCE_BYTES = 12
        private const val TAG_BITS = 128
        private val AAD = "talvira-chat-v1".toByteArray()
        private val encoder = Base64.getUrlEncoder().withoutPadding()
        private val decoder = Base64.getUrlDecoder()
    }
}
