/*
 * Holds the updater's installed and accepted sequence counters, which are checked at construction.
 * The file also has strict field readers over parsed UpdateJsonValue objects. Each reader throws
 * instead of returning null, so reading a manifest stops at the first wrong field.
 */
package com.talvira.desktop.core.integration

data class WindowsUpdaterState(
    val currentInstalledReleaseSequence: Long,
    val currentInstalledVersion: String,
    val highestAcceptedManifestSequence: Long,
    val highestEverInstalledReleaseSequence: Long,
) {
    init {
        require(currentInstalledReleaseSequence >= 0)
        require(currentInstalledVersion.matches(VersionPattern))
        require(highestAcceptedManifestSequence >= 0)
        // For example, a current sequence of 5 with a highest-ever value of 3 is rejected, while
        // equal values pass.
        require(highestEverInstalledReleaseSequence >= currentInstalledReleaseSequence)
    }

    companion object {
        private val VersionPattern = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
    }
}

internal fun UpdateJsonValue.asObject(label: String): UpdateJsonValue.ObjectValue =
    this as? UpdateJsonValue.ObjectValue ?: error("$label must be an object")

internal fun UpdateJsonValue.ObjectValue.requireExactKeys(expected: Set<String>) {
    // Set equality fails on a missing field and on an extra field alike.
    require(values.keys == expected) { "Unexpected JSON fields" }
}

/**
 * A field of another type is reported as missing. A string that is present but blank, or longer
 * than maxUtf8Bytes in UTF-8, fails the bound check.
 */
internal fun UpdateJsonValue.ObjectValue.requiredString(key: String, maxUtf8Bytes: Int): String =
    (values[key] as? UpdateJsonValue.StringValue)?.value
        ?.also {
            require(it.isNotBlank() && it.toByteArray(Charsets.UTF_8).size <= maxUtf8Bytes) {
                "String field is outside its bound: $key"
            }
        }
        ?: error("Missing string field: $key")

internal fun UpdateJsonValue.ObjectValue.requiredLong(key: String): Long {
    val raw = (values[key] as? UpdateJsonValue.NumberValue)?.raw ?: error("Missing integer field: $key")
    // This rejects leading zeros, signs, fractions and exponents, such as "01", "-1", "1.0" or
    // "1e3".
    require(raw.matches(Regex("0|[1-9][0-9]*"))) { "Integer field is not canonical: $key" }
    // Canonical digits can still overflow: "9223372036854775808" matches the pattern but fails
    // here.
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
