package com.talvira.desktop

import java.nio.charset.Charset

internal fun appendDictatedText(existing: String, recognized: String): String {
    val clean = recognized.trim().replace("\\s+".toRegex(), " ")
    if (clean.isEmpty()) return existing
    if (existing.isBlank()) return clean
    val separator = if (existing.last().isWhitespace()) "" else " "
    return "$existing$separator$clean"
}

/**
 * Vosk occasionally returns UTF-8 text that was decoded as Windows-1251,
 * which shows up as text dense with 'Р' and 'С'. Detect that shape and
 * recover the original text while leaving other text unchanged.
 */
internal fun normalizeVoskTranscript(value: String): String {
    if (value.isBlank()) return value
    val markerCount = value.count { it == 'Р' || it == 'С' }
    // Only text where at least a quarter of the characters are 'Р' or 'С' counts as mis-decoded; 3
    // in 12 passes, 2 in 12 returns unchanged.
    if (markerCount * 4 < value.length) return value
    val windows1251 = Charset.forName("windows-1251")
    val encoded = value.toByteArray(windows1251)
    val decoded = runCatching { String(encoded, Charsets.UTF_8) }.getOrNull()
        ?: return value
    if ('\uFFFD' in decoded) return value
    // A lossy decode would not round-trip to the same bytes, so that input is kept as it was.
    if (!decoded.toByteArray(Charsets.UTF_8).contentEquals(encoded)) return value
    return decoded.takeIf { it.count { character -> character == 'Р' || character == 'С' } < markerCount }
        ?: value
}
