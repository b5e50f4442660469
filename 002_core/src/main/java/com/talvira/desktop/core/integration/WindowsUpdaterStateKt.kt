@file:JvmName("WindowsUpdaterStateKt")

package com.talvira.desktop.core.integration

internal fun UpdateJsonValue.asObject(label: String): UpdateJsonValue.ObjectValue =
    this as? UpdateJsonValue.ObjectValue ?: error("$label must be an object")

internal fun UpdateJsonValue.ObjectValue.requireExactKeys(expected: Set<String>) {
    // Set equality, so both missing and extra fields fail.
    require(values.keys == expected) { "Unexpected JSON fields" }
}

internal fun UpdateJsonValue.ObjectValue.requiredString(key: String, maxUtf8Bytes: Int): String =
    (values[key] as? UpdateJsonValue.StringValue)?.value
        ?.also {
            // Bound counts UTF-8 bytes, not chars; one char may take up to four bytes.
            require(it.isNotBlank() && it.toByteArray(Charsets.UTF_8).size <= maxUtf8Bytes) {
                "String field is outside its bound: $key"
            }
        }
        ?: error("Missing string field: $key")

internal fun UpdateJsonValue.ObjectValue.requiredLong(key: String): Long {
    val raw = (values[key] as? UpdateJsonValue.NumberValue)?.raw ?: error("Missing integer field: $key")
    // Rejects leading zeros, signs, fractions and exponents like 007, -1 or 1e3, so each value has
    // one spelling.
    require(raw.matches(Regex("0|[1-9][0-9]*"))) { "Integer field is not canonical: $key" }
    return raw.toLongOrNull() ?: error("Integer field is outside Long range: $key")
}

internal fun UpdateJsonValue.ObjectValue.requiredObject(key: String): UpdateJsonValue.ObjectValue =
    values[key] as? UpdateJsonValue.ObjectValue ?: error("Missing object field: $key")

internal fun UpdateJsonValue.ObjectValue.requiredStringAllowEmpty(key: String, maxUtf8Bytes: Int): String =
    (values[key] as? UpdateJsonValue.StringValue)?.value
        ?.also {
            require(it.toByteArray(Charsets.UTF_8).size <= maxUtf8Bytes) { "String field is outside its bound: $key" }
        }
        ?: error("Missing string field: $key")
