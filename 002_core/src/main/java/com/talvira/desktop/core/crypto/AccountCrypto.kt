/*
 * Generates a P-256 account identity, wraps it with AES-256-GCM under a key hashed from nickname
 * and recovery code, and later unwraps and re-validates it. The same nickname and code inputs,
 * under a different domain prefix, also yield a login token. Unwrapping runs strictEnvelopeParts,
 * decodeBase64Url, GCM decryption, parseIdentityJson and then parseIdentity, so any malformed
 * layer throws. Conversation keys come from ECDH between own and peer keys, fed through
 * HMAC-SHA256. All methods share one SecureRandom and one base64url codec, and temporary secret
 * byte arrays are zeroed in finally blocks.
 */
package com.talvira.desktop.core.crypto

import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.util.Base64
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AccountCrypto {
    /**
     * The auth and wrap prefixes hash the same nickname and code input into unrelated digests, so
     * the login token differs from the wrap key.
     */
    private const val AUTH_DOMAIN = "talvira-auth-v1"
    private const val WRAP_DOMAIN = "talvira-wrap-v1"
    private const val ACCOUNT_AAD = "talvira-account-v1"
    private const val CHAT_KDF_DOMAIN = "talvira-chat-v2"
    private const val IDENTITY_VERSION = "v1"
    private const val NONCE_BYTES = 12
    /**
     * 128 bits is a 16-byte tag, which gives decryptIdentity its minimum ciphertext length.
     */
    private const val TAG_BITS = 128
    private const val RECOVERY_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()
    /**
     * Counts every quoted name followed by a colon, so parseIdentityJson can reject extra or
     * duplicate fields.
     */
    private val jsonKeyPattern = Regex("\"([^\"]+)\"\\s*:")
    private val privateKeyPattern = Regex("\"private_key\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"")
    private val publicKeyPattern = Regex("\"public_key\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"")
    /**
     * PUBLICATION may compute the spec more than once under contention, but every result is the
     * same curve, so this is harmless.
     */
    private val p256Parameters: ECParameterSpec by lazy(LazyThreadSafetyMode.PUBLICATION) {
        AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec("secp256r1"))
            getParameterSpec(ECParameterSpec::class.java)
        }
    }

    /**
     * Builds 20 symbols of 5 bits each (100 bits of randomness). For example, a byte of 200 gives
     * 200 % 32 = 8, which is 'A'. The result has five groups of four joined by dashes, 24
     * characters in all.
     */
    fun generateRecoveryCode(): String {
        val bytes = ByteArray(20)
        random.nextBytes(bytes)
        val code = buildString {
            bytes.forEach { byte ->
                append(RECOVERY_ALPHABET[(byte.toInt() and 0xFF) % RECOVERY_ALPHABET.length])
            }
        }
        bytes.fill(0)
        return code.chunked(4).joinToString("-")
    }

    /**
     * Example: "  Sky   Fox " becomes "sky fox". NFKC also folds compatibility forms such as
     * fullwidth letters, so visually equal nicknames derive the same keys.
     */
    fun normalizedNickname(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)
            .replace(Regex("\\s+"), " ")
            .lowercase(Locale.ROOT)

    /**
     * Drops dashes, spaces and other separators, so "abcd-efgh" and "ABCDEFGH" give the same key
     * material.
     */
    fun normalizedRecoveryCode(value: CharSequence): String = value.toString()
        .uppercase(Locale.ROOT)
        .filter { it.isLetterOrDigit() }

    /**
     * The NUL separators keep the fields apart. The 32-byte SHA-256 digest encodes to 43 base64url
     * characters.
     */
    fun recoveryAuthToken(nickname: String, recoveryCode: CharSequence): String =
        encoder.encodeToString(
            digest("$AUTH_DOMAIN\u0000${normalizedNickname(nickname)}\u0000${normalizedRecoveryCode(recoveryCode)}")
        )

    /**
     * The private key is PKCS#8-encoded and the public key X.509-encoded; parseIdentity and
     * conversationKey expect exactly these formats.
     */
    fun createIdentity(): AccountIdentity {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"), random)
        val pair = generator.generateKeyPair()
        requireP256(pair.private)
        requireP256(pair.public)
        return AccountIdentity(
            privateKeyBase64 = encoder.encodeToString(pair.private.encoded),
            publicKeyBase64 = encoder.encodeToString(pair.public.encoded)
        )
    }

    fun encryptIdentity(
        identity: AccountIdentity,
        nickname: String,
        recoveryCode: CharSequence
    ): String {
        // A fresh random nonce for each call matters because the wrap key for a given nickname and
        // code never changes, and GCM must not reuse a nonce under one key.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        return encryptIdentity(identity, nickname, recoveryCode, nonce)
    }

    // Envelope format: "<version>.<nonce>.<ciphertext>", all parts unpadded base64url.
    internal fun encryptIdentity(
        identity: AccountIdentity,
        nickname: String,
        recoveryCode: CharSequence,
        nonce: ByteArray
    ): String {
        require(nonce.size == NONCE_BYTES) { "Identity nonce must be 12 bytes" }
        // Validates both keys before wrapping and discards the result, so only P-256 identities
        // get encrypted.
        parseIdentity(identity.privateKeyBase64, identity.publicKeyBase64)
        // Base64url values contain no quotes or backslashes, so this hand-built JSON needs no
        // escaping and matches the patterns parseIdentityJson uses.
        val plaintext = """{"private_key":"${identity.privateKeyBase64}","public_key":"${identity.publicKeyBase64}"}"""
            .toByteArray(Charsets.UTF_8)
        val keyBytes = recoveryWrapKeyBytes(nickname, recoveryCode)
        val key = SecretKeySpec(keyBytes, "AES")
        val ciphertext = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
            // The same AAD must be supplied when decrypting, or tag verification fails.
            cipher.updateAAD(ACCOUNT_AAD.toByteArray(Charsets.UTF_8))
            cipher.doFinal(plaintext)
        } finally {
            plaintext.fill(0)
            keyBytes.fill(0)
        }
        return "$IDENTITY_VERSION.${encoder.encodeToString(nonce)}.${encoder.encodeToString(ciphertext)}"
    }

    fun decryptIdentity(
        envelope: String,
        nickname: String,
        recoveryCode: CharSequence
    ): AccountIdentity {
        val parts = strictEnvelopeParts(envelope, IDENTITY_VERSION)
        val nonce = decodeBase64Url(parts[1], "identity nonce")
        require(nonce.size == NONCE_BYTES) { "Identity nonce must be 12 bytes" }
        val ciphertext = decodeBase64Url(parts[2], "identity ciphertext")
        // Anything shorter than the 16-byte tag cannot be a GCM output.
        require(ciphertext.size >= TAG_BITS / 8) {
            "Identity ciphertext is missing its authentication tag"
        }
        // A wrong nickname or recovery code derives a different key, and doFinal then fails tag
        // verification with AEADBadTagException.
        val keyBytes = recoveryWrapKeyBytes(nickname, recoveryCode)
        val key = SecretKeySpec(keyBytes, "AES")
        val plaintext = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
            cipher.updateAAD(ACCOUNT_AAD.toByteArray(Charsets.UTF_8))
            cipher.doFinal(ciphertext)
        } finally {
            keyBytes.fill(0)
        }
        return try {
            parseIdentityJson(plaintext.toString(Charsets.UTF_8))
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Parses the server key first, so a malformed or non-P-256 server key throws instead of
     * returning false. The encodings are then compared in constant time.
     */
    fun publicKeyMatches(identity: AccountIdentity, serverPublicKeyBase64: String): Boolean {
        val local = decodeBase64Url(identity.publicKeyBase64, "local public key")
        val server = decodeBase64Url(serverPublicKeyBase64, "server public key")
        val decoded = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(server))
        requireP256(decoded)
        return MessageDigest.isEqual(local, server)
    }

    fun conversationKey(
        ownOwnerId: String,
        ownPrivateKeyBase64: String,
        peerOwnerId: String,
        peerPublicKeyBase64: String
    ): ByteArray {
        val ownPrivate = decodeBase64Url(ownPrivateKeyBase64, "private key")
        return try {
            // Delegates with the raw PKCS#8 bytes, which are wiped afterwards whether or not
            // derivation succeeds.
            conversationKey(ownOwnerId, ownPrivate, peerOwnerId, peerPublicKeyBase64)
        } finally {
            ownPrivate.fill(0)
        }
    }

    internal fun conversationKey(
        ownOwnerId: String,
        ownPrivateKey: ByteArray,
        peerOwnerId: String,
        peerPublicKeyBase64: String
    ): ByteArray {
        require(ownOwnerId.isNotBlank() && peerOwnerId.isNotBlank()) {
            "Owner IDs must not be blank"
        }
        val factory = KeyFactory.getInstance("EC")
        val privateKey = factory.generatePrivate(PKCS8EncodedKeySpec(ownPrivateKey))
        val peerPublic = factory.generatePublic(
            X509EncodedKeySpec(decodeBase64Url(peerPublicKeyBase64, "peer public key"))
        )
        requireP256(privateKey)
        requireP256(peerPublic)
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(peerPublic, true)
        // The ECDH secret for P-256 is the 32-byte shared x-coordinate.
        val shared = agreement.generateSecret()
        return try {
            // Sorting makes both participants derive the same key.
            val ownerPair = listOf(ownOwnerId, peerOwnerId).sorted().joinToString("\u0000")
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(shared, "HmacSHA256"))
            // HMAC keyed by the shared secret over the domain and owner pair yields a 32-byte
            // conversation key tied to both owners.
            mac.doFinal("$CHAT_KDF_DOMAIN\u0000$ownerPair".toByteArray(Charsets.UTF_8))
        } finally {
            shared.fill(0)
        }
    }

    private fun parseIdentityJson(json: String): AccountIdentity {
        require(json.startsWith('{') && json.endsWith('}')) { "Invalid account identity JSON" }
        val keys = jsonKeyPattern.findAll(json).map { it.groupValues[1] }.toList()
        // Requiring exactly two names that form this set rejects duplicates such as two
        // "private_key" fields.
        require(keys.size == 2 && keys.toSet() == setOf("private_key", "public_key")) {
            "Invalid account identity fields"
        }
        val privateKey = privateKeyPattern.find(json)?.groupValues?.get(1)
            ?: throw IllegalStateException("Account identity private key is missing")
        val publicKey = publicKeyPattern.find(json)?.groupValues?.get(1)
            ?: throw IllegalStateException("Account identity public key is missing")
        return parseIdentity(privateKey, publicKey)
    }

    /**
     * Each decode or key parse throws on bad input. On success the caller's strings are returned
     * unchanged.
     */
    private fun parseIdentity(privateKeyBase64: String, publicKeyBase64: String): AccountIdentity {
        val factory = KeyFactory.getInstance("EC")
        requireP256(factory.generatePrivate(
            PKCS8EncodedKeySpec(decodeBase64Url(privateKeyBase64, "private key"))
        ))
        requireP256(factory.generatePublic(
            X509EncodedKeySpec(decodeBase64Url(publicKeyBase64, "public key"))
        ))
        return AccountIdentity(privateKeyBase64, publicKeyBase64)
    }

    /**
     * Produces 32 bytes, which is why the AES key is AES-256.
     */
    private fun recoveryWrapKeyBytes(nickname: String, recoveryCode: CharSequence): ByteArray =
        digest("$WRAP_DOMAIN\u0000${normalizedNickname(nickname)}\u0000${normalizedRecoveryCode(recoveryCode)}")

    /**
     * A non-EC key raises IllegalStateException; a wrong curve raises IllegalArgumentException
     * through require. Comparing the group order against secp256r1 also rejects other 256-bit
     * curves with cofactor 1.
     */
    private fun requireP256(key: Key) {
        val ecKey = key as? ECKey ?: throw IllegalStateException("Account key must be an EC key")
        val params = ecKey.params ?: throw IllegalStateException("Account key parameters are missing")
        require(params.curve.field.fieldSize == 256 && params.cofactor == 1) { "Account key must use P-256" }
        require(params.order == p256Parameters.order) { "Account key must use secp256r1" }
    }

    private fun strictEnvelopeParts(envelope: String, version: String): List<String> {
        val parts = envelope.split('.')
        // An extra dot anywhere produces more than three parts and is rejected.
        require(parts.size == 3 && parts[0] == version) { "Unsupported encrypted envelope" }
        return parts
    }

    // Accepts only non-empty, unpadded, canonical base64url.
    private fun decodeBase64Url(value: String, label: String): ByteArray {
        require(value.isNotEmpty() &&
            !value.contains('=') &&
            value.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            "$label is not unpadded base64url"
        }
        return try {
            val decoded = decoder.decode(value)
            // The round trip rejects stray trailing bits: "AB" decodes to a single 0x00 byte that
            // re-encodes as "AA", so "AB" is refused.
            require(encoder.encodeToString(decoded) == value) { "$label is not canonical base64url" }
            decoded
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("$label contains invalid base64url", error)
        }
    }

    /**
     * Hashes the UTF-8 bytes of the string into a 32-byte SHA-256 digest.
     */
    private fun digest(value: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
}
