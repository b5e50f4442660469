package com.talvira.desktop

import com.talvira.desktop.core.integration.UpdateJsonValue
import com.talvira.desktop.core.integration.UpdateJsonValue.ArrayValue
import com.talvira.desktop.core.integration.UpdateJsonValue.NumberValue
import com.talvira.desktop.core.integration.UpdateJsonValue.ObjectValue
import com.talvira.desktop.core.integration.UpdateJsonValue.StringValue
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Instant
import java.util.Base64
import java.util.Locale

private fun UpdateJsonValue.asObject(label: String): ObjectValue =
    this as? ObjectValue ?: error("Expected JSON object: $label")

private fun ObjectValue.requiredObject(key: String): ObjectValue =
    values[key]?.asObject(key) ?: error("Missing object field: $key")

private fun ObjectValue.requiredArray(key: String): ArrayValue =
    values[key] as? ArrayValue ?: error("Missing array field: $key")

/**
 * Keys must match exactly, so a missing field and an unexpected extra field both fail.
 */
private fun ObjectValue.requireExactKeys(expected: Set<String>) {
    require(values.keys == expected) { "Unexpected JSON object fields" }
}

private fun ObjectValue.requiredString(key: String, maxUtf8Bytes: Int): String {
    val value = (values[key] as? StringValue)?.value ?: error("Missing string field: $key")
    // The bound counts UTF-8 bytes, not characters: "Русский" is 7 characters but 14 bytes. Empty
    // strings are rejected.
    require(value.isNotEmpty() && value.toByteArray(Charsets.UTF_8).size <= maxUtf8Bytes) {
        "String field is outside its bound: $key"
    }
    return value
}

private fun ObjectValue.requiredLong(key: String): Long {
    val raw = (values[key] as? NumberValue)?.raw ?: error("Missing integer field: $key")
    // Only plain digits pass, so signs, leading zeros, fractions and exponents fail.
    // 9223372036854775808 passes the pattern but overflows Long below.
    require(Regex("0|[1-9][0-9]*").matches(raw)) { "Invalid non-negative integer field: $key" }
    return raw.toLongOrNull() ?: error("Integer field is outside Long: $key")
}

private fun ObjectValue.requiredUpperSha256(key: String): String =
    requiredString(key, 64).also { value ->
        require(value.matches(Regex("[0-9A-F]{64}"))) { "Invalid SHA-256: $key" }
    }

private fun ObjectValue.requiredCanonicalUtcInstant(key: String): Instant {
    val raw = requiredString(key, 64)
    // Only a Z suffix is accepted, never an offset. Instant.parse still rejects impossible dates
    // such as month 13.
    require(raw.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z"))) {
        "Timestamp is not canonical UTC: $key"
    }
    return runCatching { Instant.parse(raw) }.getOrElse { error("Invalid timestamp: $key") }
}

private fun ObjectValue.requiredCanonicalBase64(key: String, maxDecodedBytes: Int): ByteArray {
    // This length check runs before decoding. Base64 is about 4/3 of the decoded size, so twice
    // the limit is enough.
    val raw = requiredString(key, maxDecodedBytes * 2)
    require(raw.matches(Regex("[A-Za-z0-9+/]*={0,2}")) && raw.length % 4 == 0) {
        "Invalid Base64 field: $key"
    }
    val decoded = runCatching { Base64.getDecoder().decode(raw) }
        .getOrElse { error("Invalid Base64 field: $key") }
    // Re-encoding must reproduce the input, so nonzero padding bits fail: "QR==" decodes like
    // "QQ==" but does not round-trip.
    require(decoded.size <= maxDecodedBytes && Base64.getEncoder().encodeToString(decoded) == raw) {
        "Noncanonical or oversized Base64 field: $key"
    }
    return decoded
}

private fun InputStream.readBounded(maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        if (read == 0) continue
        // The check runs before writing, so the body fails as soon as it would exceed maxBytes.
        require(output.size() + read <= maxBytes) { "HTTP body exceeds its bound" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * The name is lowercased before lookup, so the map needs lowercase keys. An absent header gives
 * null.
 */
private fun Map<String, String>.singleHeader(name: String): String? =
    this[name.lowercase(Locale.ROOT)]?.trim()
