/*
 * Strict readers that turn parsed JSON values into bounded, canonical fields, plus a capped body
 * reader and a header lookup. Each one throws instead of returning a default: error for a missing
 * or wrongly typed field, and require for a value that is out of bounds or noncanonical.
 */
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

internal fun UpdateJsonValue.asObject(label: String): ObjectValue =
    this as? ObjectValue ?: error("Expected JSON object: $label")

internal fun ObjectValue.requiredObject(key: String): ObjectValue =
    values[key]?.asObject(key) ?: error("Missing object field: $key")

internal fun ObjectValue.requiredArray(key: String): ArrayValue =
    values[key] as? ArrayValue ?: error("Missing array field: $key")

internal fun ObjectValue.requireExactKeys(expected: Set<String>) {
    // Uses set equality, so one absent key or one extra key fails the same way.
    require(values.keys == expected) { "Unexpected JSON object fields" }
}

internal fun ObjectValue.requiredString(name: String, maximumLength: Int): String {
    val value = (values[name] as? StringValue)?.value ?: error("Missing string field: $name")
    // The bound counts UTF-8 bytes, not characters, so a seven-letter Cyrillic string uses
    // fourteen.
    require(value.isNotEmpty() && value.toByteArray(Charsets.UTF_8).size <= maximumLength) {
        "String field is outside its bound: $name"
    }
    return value
}

internal fun ObjectValue.requiredLong(key: String): Long {
    val raw = (values[key] as? NumberValue)?.raw ?: error("Missing integer field: $key")
    // Rejects signs, leading zeros and fractions, so "007" and "-1" fail. Digits beyond
    // Long.MAX_VALUE pass this check and fail at toLongOrNull.
    require(Regex("0|[1-9][0-9]*").matches(raw)) { "Invalid non-negative integer field: $key" }
    return raw.toLongOrNull() ?: error("Integer field is outside Long: $key")
}

internal fun ObjectValue.requiredUpperSha256(key: String): String =
    requiredString(key, 64).also { value ->
        require(value.matches(Regex("[0-9A-F]{64}"))) { "Invalid SHA-256: $key" }
    }

internal fun ObjectValue.requiredCanonicalUtcInstant(key: String): Instant {
    val raw = requiredString(key, 64)
    // Only the Z suffix is accepted here; calendar ranges are left to Instant.parse.
    require(raw.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z"))) {
        "Timestamp is not canonical UTC: $key"
    }
    return runCatching { Instant.parse(raw) }.getOrElse { error("Invalid timestamp: $key") }
}

internal fun ObjectValue.requiredCanonicalBase64(name: String, maximumBytes: Int): ByteArray {
    val raw = requiredString(name, maximumBytes * 2)
    require(raw.matches(Regex("[A-Za-z0-9+/]*={0,2}")) && raw.length % 4 == 0) {
        "Invalid Base64 field: $name"
    }
    val decoded = runCatching { Base64.getDecoder().decode(raw) }
        .getOrElse { error("Invalid Base64 field: $name") }
    // Re-encoding must give back raw exactly, so only one text form is accepted for each byte
    // array.
    require(decoded.size <= maximumBytes && Base64.getEncoder().encodeToString(decoded) == raw) {
        "Noncanonical or oversized Base64 field: $name"
    }
    return decoded
}

internal fun InputStream.readBounded(maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        if (read == 0) continue
        // Checked before writing, so a body of exactly maxBytes passes and one more byte throws.
        // The stream is not closed here.
        require(output.size() + read <= maxBytes) { "HTTP body exceeds its bound" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * The name is lowercased but the map keys are not, so the keys must already be lowercase.
 */
internal fun Map<String, String>.singleHeader(name: String): String? =
    this[name.lowercase(Locale.ROOT)]?.trim()
