/*
 * Defines the Windows release data held by an update manifest, plus strict readers on a parsed
 * JSON object that accept only one canonical text per value. Base64 must round-trip, SHA-256 must
 * be exactly 64 uppercase hex digits, and timestamps must print back identically.
 */
package com.talvira.desktop.core.integration

import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Base64

/**
 * Windows release description carried by an update manifest.
 */
internal data class WindowsUpdateManifest(
    val manifestSequence: Long,
    val targetReleaseSequence: Long,
    val targetVersion: String,
    val minimumInstalledReleaseSequence: Long,
    val publishedAt: Instant,
    val expiresAt: Instant,
    val signingKeyId: String,
    val publisherSubject: String,
    val publisherCertificateSha256: String,
    val artifact: WindowsUpdateArtifact,
    val schemaVersion: Int = 1,
    val authenticodePolicy: String = "required",
    val installMode: String = "legacy_disabled",
    val userConsentRequired: Boolean = true,
)

// Accepts only padded standard Base64 that re-encodes to exactly the same text.
internal fun UpdateJsonValue.ObjectValue.requiredCanonicalBase64(key: String, maxDecodedBytes: Int): ByteArray {
    /**
     * Doubling the decoded limit loosely caps the text length, since Base64 needs about four
     * characters per three bytes; the exact size check comes after decoding.
     */
    val encoded = requiredString(key, maxDecodedBytes * 2)
    require(encoded.matches(Regex("[A-Za-z0-9+/]*={0,2}")) && encoded.length % 4 == 0) {
        "Invalid canonical Base64 field: $key"
    }
    val decoded = try {
        Base64.getDecoder().decode(encoded)
    } catch (exception: Throwable) {
        throw IllegalStateException("Invalid Base64 field: $key")
    }
    /**
     * Re-encoding catches nonzero leftover bits: "QR==" decodes to the same single byte as "QQ==",
     * so it is rejected.
     */
    require(decoded.size <= maxDecodedBytes && Base64.getEncoder().encodeToString(decoded) == encoded) {
        "Noncanonical or oversized Base64 field: $key"
    }
    return decoded
}

internal fun UpdateJsonValue.ObjectValue.requiredUpperSha256(key: String): String =
    requiredString(key, 64).also {
        // Lowercase hex is rejected, so one digest has only one accepted spelling.
        require(it.matches(Regex("[0-9A-F]{64}"))) { "Invalid uppercase SHA-256 field: $key" }
    }

internal fun UpdateJsonValue.ObjectValue.requiredBoolean(key: String): Boolean =
    (values[key] as? UpdateJsonValue.BooleanValue)?.value ?: error("Missing or invalid boolean field: $key")

internal fun UpdateJsonValue.ObjectValue.requiredInstant(key: String): Instant {
    val value = requiredString(key, 64)
    return try {
        val parsed = Instant.parse(value)
        // A value such as one ending ".000Z" parses, but prints without the fraction, so it fails
        // here; this IllegalArgumentException is not caught below.
        require(parsed.toString() == value) { "Timestamp is not canonical UTC: $key" }
        parsed
    } catch (exception: DateTimeParseException) {
        throw IllegalStateException("Invalid UTC timestamp field: $key")
    }
}
