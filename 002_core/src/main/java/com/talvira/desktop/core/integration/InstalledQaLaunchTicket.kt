/*
 * Extension helpers that check fields of a parsed UpdateJsonValue object against a strict ticket
 * schema. Missing or mistyped fields fail through error, and bound or format violations fail
 * through require. The Instant and Base64 readers go through ticketString, so they share its
 * length and control-character checks.
 */
package com.talvira.desktop.core.integration

import java.time.Instant
import java.util.Base64

internal fun UpdateJsonValue.asTicketObject(label: String): UpdateJsonValue.ObjectValue =
    this as? UpdateJsonValue.ObjectValue ?: error("$label must be an object")

internal fun UpdateJsonValue.ObjectValue.requireTicketKeys(expected: Set<String>) {
    // Set equality rejects both missing and extra keys.
    require(values.keys == expected) { "Installed QA JSON fields do not match the schema" }
}

internal fun UpdateJsonValue.ObjectValue.ticketString(key: String, maxLength: Int): String {
    val value = (values[key] as? UpdateJsonValue.StringValue)?.value
        ?: error("Missing installed QA string: $key")
    // Empty strings fail, as does any character below space, such as tab or newline.
    require(value.length in 1..maxLength && value.none { it < ' ' }) {
        "Installed QA string is outside its bound: $key"
    }
    return value
}

internal fun UpdateJsonValue.ObjectValue.ticketLong(key: String): Long {
    val raw = (values[key] as? UpdateJsonValue.NumberValue)?.raw
        ?: error("Missing installed QA integer: $key")
    // Rejects signs, leading zeros and exponents, e.g. "007" or "1e3".
    require(raw.matches(Regex("0|[1-9][0-9]*"))) { "Installed QA integer is not canonical: $key" }
    return raw.toLong()
}

internal fun UpdateJsonValue.ObjectValue.ticketInstant(key: String): Instant =
    Instant.parse(ticketString(key, maxLength = 64))

internal fun UpdateJsonValue.ObjectValue.ticketBase64(key: String, expectedOrMaximum: Int): ByteArray {
    val encoded = ticketString(key, maxLength = expectedOrMaximum * 2 + 8)
    require(encoded.matches(Regex("[A-Za-z0-9+/]*={0,2}")) && encoded.length % 4 == 0) {
        "Installed QA Base64 is invalid: $key"
    }
    val decoded = Base64.getDecoder().decode(encoded)
    // Re-encoding must reproduce the input, so nonzero padding bits fail.
    require(decoded.size <= expectedOrMaximum && Base64.getEncoder().encodeToString(decoded) == encoded) {
        "Installed QA Base64 is noncanonical or oversized: $key"
    }
    return decoded
}
