/*
 * Builds and parses the short string tags that describe a message attachment: legacy image and
 * file markers, a v2 media form holding canonical JSON with caption, file name and kind, and v1
 * and v2 voice forms carrying a 64-bar waveform. Encoders validate and canonicalize their input
 * and throw through require on anything out of range, while decoders catch failures and return
 * null. Decoding is strict: a v2 tag is accepted only when it is byte-for-byte what the encoder
 * would have produced, so an encoded value decodes back unchanged. Both voice versions share
 * resampleWaveform and a one-byte-per-bar quantization.
 */
package com.talvira.desktop.core.integration

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Base64
import kotlin.math.roundToInt
import org.json.JSONObject

object MediaMetadata {
    const val WAVEFORM_BARS = 64
    /**
     * wireValue is the exact string written to, and compared against, the "kind" field of v2 media
     * JSON.
     */
    enum class Kind(val wireValue: String) { Image("image"), File("file") }
    /**
     * legacy is true for the "photo" marker and v1 file tags, and false for decoded v2 media.
     */
    data class Media(val kind: Kind, val caption: String, val fileName: String?, val legacy: Boolean)
    data class Voice(val profile: String?, val durationSeconds: Int?, val contentSha256: String?, val waveform: List<Float>) {
        /**
         * A Voice with no profile comes from a legacy or v1 tag and accepts any bytes; a v2 voice
         * accepts only Ogg audio, with the MIME type compared case-insensitively, whose SHA-256
         * hex digest equals the one recorded in the tag.
         */
        fun accepts(bytes: ByteArray, mimeType: String?): Boolean {
            if (profile == null) return true
            return profile == VOICE_V2_PROFILE && mimeType?.lowercase() == "audio/ogg" && contentSha256 == sha256Hex(bytes)
        }
    }
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

    /**
     * The legacy v1 file tag sanitizes the name first, so path parts and control characters never
     * reach the encoding, then encodes its UTF-8 bytes as unpadded base64url.
     */
    fun file(fileName: String): String = FILE_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(sanitizeFileName(fileName).toByteArray(Charsets.UTF_8))

    fun imageV2(caption: String): String = encodeMedia(Kind.Image, caption, null)

    /**
     * The file name must already be canonical, because nothing is repaired, so a name such as
     * "a/b" or "x." throws.
     */
    fun fileV2(fileName: String, caption: String): String = encodeMedia(Kind.File, caption, requireCanonicalFileName(fileName))

    /**
     * Returns null when the tag is unknown or malformed, or when its kind disagrees with the MIME
     * type; the MIME type is trimmed and lowercased before the comparison.
     */
    fun decodeMedia(value: String, mimeType: String): Media? {
        val normalizedMimeType = mimeType.trim().lowercase()
        val media = when {
            value == LEGACY_PHOTO -> Media(Kind.Image, "", null, true)
            // A legacy name that is not canonical yields null, as a v2 one does.
            value.startsWith(FILE_PREFIX) -> decodeFile(value)?.let { name ->
                runCatching { Media(Kind.File, "", requireCanonicalFileName(name), true) }.getOrNull()
            }
            value.startsWith(MEDIA_V2_PREFIX) -> decodeMediaV2(value)
            else -> null
        } ?: return null
        // An image needs an image/ MIME type, and a file may have any type except image/ or
        // audio/, so "IMAGE/PNG" passes for an image but "audio/ogg" fails for a file.
        val mimeMatches = when (media.kind) {
            Kind.Image -> normalizedMimeType.startsWith("image/")
            Kind.File -> !normalizedMimeType.startsWith("image/") && !normalizedMimeType.startsWith("audio/")
        }
        return media.takeIf { mimeMatches }
    }

    fun decodeFile(value: String): String? {
        // Bad base64 is caught and gives null; invalid UTF-8 is not an error, because toString
        // replaces malformed bytes before sanitizing.
        if (!value.startsWith(FILE_PREFIX)) return null
        return runCatching {
            val decoded = Base64.getUrlDecoder().decode(value.removePrefix(FILE_PREFIX)).toString(Charsets.UTF_8)
            sanitizeFileName(decoded)
        }.getOrNull()
    }

    fun voiceV2(waveform: List<Float>, durationSeconds: Int, contentSha256: String): String {
        // Duration must be 1 to 600 seconds and the digest 64 lowercase hex characters, otherwise
        // this throws IllegalArgumentException.
        require(durationSeconds in 1..600 && SHA256_HEX.matches(contentSha256))
        // Keys are written in sorted order with no spaces, the exact layout V2_CANONICAL_JSON
        // expects on decode; the hex digest, the fixed profile and the base64url waveform contain
        // no characters that need escaping.
        val json = buildString(256) {
            append("{\"content_sha256\":\"").append(contentSha256)
            append("\",\"duration_seconds\":").append(durationSeconds)
            append(",\"profile\":\"").append(VOICE_V2_PROFILE)
            append("\",\"waveform\":\"").append(encodeWaveform(waveform)).append("\"}")
        }
        return VOICE_V2_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
    }

    /**
     * The overload hashes the raw audio, so the tag can later be checked by Voice.accepts.
     */
    fun voiceV2(waveform: List<Float>, durationSeconds: Int, content: ByteArray): String =
        voiceV2(waveform, durationSeconds, sha256Hex(content))

    fun decodeVoice(value: String): List<Float>? =
        decodeVoiceMetadata(value)?.waveform?.takeIf { it.isNotEmpty() }

    fun decodeVoiceMetadata(value: String): Voice? {
        // Legacy and v1 tags carry no profile, duration or digest.
        if (value == LEGACY_VOICE_MESSAGE) return Voice(null, null, null, emptyList())
        if (value.startsWith(VOICE_PREFIX)) return decodeWaveform(value.removePrefix(VOICE_PREFIX))?.let { Voice(null, null, null, it) }
        if (!value.startsWith(VOICE_V2_PREFIX)) return null
        val encoded = value.removePrefix(VOICE_V2_PREFIX)
        // Padding and characters outside the URL-safe alphabet are rejected before decoding.
        if (!Regex("^[A-Za-z0-9_-]+$").matches(encoded)) return null
        val bytes = runCatching { Base64.getUrlDecoder().decode(encoded) }.getOrNull() ?: return null
        // Only the canonical unpadded encoding is accepted
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) != encoded) return null
        val payload = bytes.toString(Charsets.UTF_8)
        val match = V2_CANONICAL_JSON.matchEntire(payload) ?: return null
        val values = match.groupValues
        // The pattern allows up to three digits, so durations from 601 to 999 are rejected here.
        val duration = values[2].toIntOrNull()?.takeIf { it in 1..600 } ?: return null
        val waveform = decodeWaveform(values[3]) ?: return null
        return Voice(VOICE_V2_PROFILE, duration, values[1], waveform)
    }

    fun isVoice(value: String): Boolean = decodeVoiceMetadata(value) != null

    fun sanitizeFileName(value: String): String =
        value.substringAfterLast('/').substringAfterLast('\\')
            .filterNot(Char::isISOControl)
            .trim()
            .take(180)
            .ifBlank { "file" }

    /**
     * Values are clamped to 0..1; an empty input or a non-positive target gives an empty list.
     */
    fun resampleWaveform(values: List<Float>, targetSize: Int = WAVEFORM_BARS): List<Float> {
        if (targetSize <= 0 || values.isEmpty()) return emptyList()
        if (values.size == targetSize) return values.map { it.coerceIn(0f, 1f) }
        // Each target bar takes the peak of the source values it covers
        return List(targetSize) { target ->
            val start = target * values.size / targetSize
            // With 100 source values and 64 bars, bar 0 covers index 0 and bar 1 covers indices 1
            // and 2; with 3 values, bar 0 gets end 0, lifted to 1, so shorter inputs repeat
            // values.
            val end = ((target + 1) * values.size / targetSize).coerceAtLeast(start + 1).coerceAtMost(values.size)
            (start until end).maxOfOrNull { values[it].coerceIn(0f, 1f) } ?: 0f
        }
    }

    private fun encodeMedia(kind: Kind, caption: String, fileName: String?): String {
        // Captions being encoded have CRLF and lone CR turned into LF and are NFC normalized,
        // whereas decoding demands that they already be in this form.
        val canonicalCaption = requireCanonicalCaption(caption, normalizeLineEndings = true)
        val canonicalFileName = when (kind) {
            // An image tag never has a file name, and passing one throws.
            Kind.Image -> require(fileName == null).let { null }
            Kind.File -> requireCanonicalFileName(requireNotNull(fileName))
        }
        val json = canonicalMediaJson(kind, canonicalCaption, canonicalFileName)
        return MEDIA_V2_PREFIX + json
    }

    private fun decodeMediaV2(value: String): Media? = runCatching {
        val json = value.removePrefix(MEDIA_V2_PREFIX)
        // Size is capped before parsing, so oversized input is rejected without building a JSON
        // object.
        require(json.toByteArray(Charsets.UTF_8).size <= MAX_MEDIA_METADATA_UTF8_BYTES)
        val root = JSONObject(json)
        // Only exactly these three keys are accepted; extra or missing fields make the tag
        // invalid.
        require(root.keySet() == setOf("caption", "file_name", "kind"))
        val kind = when (root.getString("kind")) {
            Kind.Image.wireValue -> Kind.Image
            Kind.File.wireValue -> Kind.File
            else -> error("Unsupported media metadata kind")
        }
        val caption = requireCanonicalCaption(root.getString("caption"), normalizeLineEndings = false)
        val fileName = when (kind) {
            Kind.Image -> require(root.isNull("file_name")).let { null }
            Kind.File -> requireCanonicalFileName(root.getString("file_name"))
        }
        // Reject anything that is not byte-for-byte the canonical form
        require(json == canonicalMediaJson(kind, caption, fileName))
        Media(kind, caption, fileName, legacy = false)
    }.getOrNull()

    /**
     * Fields are emitted in sorted key order with no whitespace, so an image captioned "hi"
     * becomes {"caption":"hi","file_name":null,"kind":"image"}.
     */
    private fun canonicalMediaJson(kind: Kind, caption: String, fileName: String?): String =
        buildString {
            append("{\"caption\":\"")
            append(caption.escapeJsonString())
            append("\",\"file_name\":")
            if (fileName == null) {
                append("null")
            } else {
                append('"')
                append(fileName.escapeJsonString())
                append('"')
            }
            append(",\"kind\":\"")
            append(kind.wireValue)
            append("\"}")
        }

    private fun requireCanonicalCaption(value: String, normalizeLineEndings: Boolean): String {
        // Without line-ending normalization, any CR is rejected, because an encoded caption can
        // never contain one.
        val normalized = if (normalizeLineEndings) value.replace("\r\n", "\n").replace('\r', '\n') else value.also { require('\r' !in it) }
        val canonical = Normalizer.normalize(normalized, Normalizer.Form.NFC)
        // On decode the caption must already be NFC, so a decomposed é fails here.
        require(normalizeLineEndings || value == canonical)
        requireValidUnicodeScalars(canonical)
        require(canonical.codePointCount(0, canonical.length) <= MAX_CAPTION_SCALARS)
        require(canonical.toByteArray(Charsets.UTF_8).size <= MAX_CAPTION_UTF8_BYTES)
        // Among C0 controls only tab and newline survive, which is why escapeJsonString needs no
        // other escapes.
        canonical.codePoints().forEach { require(it !in 0..31 || it == 10 || it == 9) }
        return canonical
    }

    private fun requireCanonicalFileName(value: String): String {
        // Separators of either style are rejected rather than stripped.
        require(value.isNotEmpty() && value != "." && value != "..")
        require(value == value.substringAfterLast('/').substringAfterLast('\\'))
        val canonical = Normalizer.normalize(value, Normalizer.Form.NFC)
        require(value == canonical)
        requireValidUnicodeScalars(canonical)
        val scalarCount = canonical.codePointCount(0, canonical.length)
        require(scalarCount in 1..MAX_FILE_NAME_SCALARS)
        require(canonical.toByteArray(Charsets.UTF_8).size <= MAX_FILE_NAME_UTF8_BYTES)
        // Trailing dots and spaces are rejected, as are controls including DEL, the characters
        // reserved on Windows, and the bidirectional embedding, override and isolate controls.
        require(!canonical.endsWith('.') && !canonical.endsWith(' '))
        canonical.codePoints().forEach {
            require(it !in 0..31 && it != 127)
            require(it.toChar() !in WINDOWS_RESERVED_FILE_NAME_CHARS)
            require(it !in BIDI_CONTROL_CODE_POINTS)
        }
        return canonical
    }

    private fun requireValidUnicodeScalars(value: String) {
        // The loop walks UTF-16 units and throws on any surrogate that is not part of a
        // high-then-low pair, so the string maps to whole Unicode scalars and valid UTF-8.
        var index = 0
        while (index < value.length) {
            val unit = value[index]
            when {
                unit.isHighSurrogate() -> {
                    require(index + 1 < value.length && value[index + 1].isLowSurrogate())
                    index += 2
                }
                unit.isLowSurrogate() -> error("Unpaired Unicode surrogate")
                else -> index += 1
            }
        }
    }

    /**
     * Only quote, backslash, newline and tab are escaped; callers have already rejected all other
     * control characters, so the output stays valid JSON.
     */
    private fun String.escapeJsonString(): String {
        val output = StringBuilder(length + 8)
        forEach { character ->
            when (character) {
                '"' -> output.append("\\\"")
                '\\' -> output.append("\\\\")
                '\n' -> output.append("\\n")
                '\t' -> output.append("\\t")
                else -> output.append(character)
            }
        }
        return output.toString()
    }

    /**
     * The legacy v1 voice tag estimates its waveform from the raw bytes rather than from decoded
     * audio samples.
     */
    fun voice(bytes: ByteArray): String =
        VOICE_PREFIX + encodeWaveform(waveform(bytes))

    private fun encodeWaveform(values: List<Float>): String {
        val resampled = resampleWaveform(values)
        require(resampled.size == WAVEFORM_BARS)
        // Each bar becomes one byte: 0.5 scales to 127.5, rounds to 128 and is stored as signed
        // -128, and decodeWaveform masks it with 0xff to read back 128/255, about 0.502.
        val quantized = ByteArray(WAVEFORM_BARS) { (resampled[it].coerceIn(0f, 1f) * 255f).roundToInt().toByte() }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(quantized)
    }

    private fun decodeWaveform(encoded: String): List<Float>? {
        val decoded = runCatching { Base64.getUrlDecoder().decode(encoded) }.getOrNull() ?: return null
        // Anything that does not decode to exactly 64 bytes is rejected.
        if (decoded.size != WAVEFORM_BARS) return null
        return decoded.map { (it.toInt() and 0xff) / 255f }
    }

    /**
     * The bytes are split into 64 equal spans, and each bar takes the largest absolute signed byte
     * value in its span, divided by 128 so that -128 maps to 1, with a floor of 0.08.
     */
    private fun waveform(bytes: ByteArray): List<Float> = List(WAVEFORM_BARS) { bar ->
        val start = bar * bytes.size / WAVEFORM_BARS
        val end = ((bar + 1) * bytes.size / WAVEFORM_BARS).coerceAtLeast(start + 1).coerceAtMost(bytes.size)
        // Only an empty array reaches this branch, which gives 64 bars at the floor.
        if (start >= bytes.size) return@List 0.08f
        var peak = 0
        for (index in start until end) peak = maxOf(peak, Math.abs(bytes[index].toInt()))
        (peak / 128f).coerceIn(0.08f, 1f)
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private const val FILE_PREFIX = "file:v1:"
    private const val MEDIA_V2_PREFIX = "talvira-media:v2:"
    private const val VOICE_PREFIX = "talvira-voice:v1:"
    private const val VOICE_V2_PREFIX = "talvira-voice:v2:"
    private const val VOICE_V2_PROFILE = "voice.opus_ogg.v1"
    private const val LEGACY_PHOTO = "photo"
    private const val LEGACY_VOICE_MESSAGE = "voice-message"
    private const val MAX_CAPTION_SCALARS = 1024
    private const val MAX_CAPTION_UTF8_BYTES = 4096
    private const val MAX_FILE_NAME_SCALARS = 160
    private const val MAX_FILE_NAME_UTF8_BYTES = 512
    /**
     * This caps the whole v2 media JSON and is checked on decode before parsing.
     */
    private const val MAX_MEDIA_METADATA_UTF8_BYTES = 5000
    private val WINDOWS_RESERVED_FILE_NAME_CHARS = setOf('<', '>', ':', '"', '/', '\\', '|', '?', '*')
    private val BIDI_CONTROL_CODE_POINTS = (0x202A..0x202E).toSet() + (0x2066..0x2069).toSet()

    /**
     * The pattern covers the whole v2 voice payload: a lowercase digest, a duration with no
     * leading zero, the fixed profile, and exactly 86 characters, the unpadded base64url length of
     * 64 waveform bytes.
     */
    private val V2_CANONICAL_JSON = Regex("^\\{\"content_sha256\":\"([0-9a-f]{64})\",\"duration_seconds\":([1-9][0-9]{0,2}),\"profile\":\"voice\\.opus_ogg\\.v1\",\"waveform\":\"([A-Za-z0-9_-]{86})\"}$")
}
