/*
 * Reads update documents into an UpdateJsonValue tree and writes such trees back as canonical
 * bytes. parse decodes the bytes as strict UTF-8. A Parser then walks the text with one shared
 * index: each read method consumes exactly its own token and leaves the index on the next
 * character, and callers skip whitespace between tokens. Numbers keep their raw text until they
 * are written. Both the read path and the write path run requireWellFormed, so a lone surrogate
 * fails either way.
 */
package com.talvira.desktop.core.integration

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * Strict JSON reading and RFC 8785 (JCS) canonical writing for signed and stored update documents.
 * parse accepts ordinary JSON text (whitespace allowed) but rejects invalid UTF-8, duplicate keys,
 * lone surrogates and anything over maxBytes; canonicalBytes sorts members by UTF-16 code units,
 * writes no whitespace, uses the JCS string escapes and ECMAScript number form.
 */
object WindowsUpdateCanonicalJson {
    /**
     * The top value is read at depth 0 and each container's members one level deeper, so a value
     * at depth 65 is rejected and recursion stays bounded.
     */
    private const val MAX_DEPTH = 64

    fun parse(bytes: ByteArray, maxBytes: Int): UpdateJsonValue {
        // The bound applies to the raw bytes before decoding, and an empty array fails as well.
        require(bytes.size in 1..maxBytes) { "JSON document exceeds its bound" }
        // REPORT makes bad UTF-8 throw CharacterCodingException rather than become U+FFFD, so this
        // failure is not an IllegalArgumentException like the parser's failures.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        val parser = Parser(text)
        parser.skipWhitespace()
        val value = parser.readValue(0)
        parser.skipWhitespace()
        require(parser.atEnd()) { "JSON document has trailing content" }
        return value
    }

    fun canonicalBytes(value: UpdateJsonValue): ByteArray =
        StringBuilder().also { write(it, value) }.toString().toByteArray(Charsets.UTF_8)

    private fun write(out: StringBuilder, value: UpdateJsonValue) {
        when (value) {
            is UpdateJsonValue.ObjectValue -> {
                out.append('{')
                // String.compareTo orders by UTF-16 code units, as RFC 8785 requires.
                value.values.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    writeString(out, key)
                    out.append(':')
                    write(out, value.values.getValue(key))
                }
                out.append('}')
            }
            is UpdateJsonValue.ArrayValue -> {
                out.append('[')
                value.values.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(out, item)
                }
                out.append(']')
            }
            is UpdateJsonValue.StringValue -> writeString(out, value.value)
            is UpdateJsonValue.NumberValue -> out.append(canonicalNumber(value.raw))
            is UpdateJsonValue.BooleanValue -> out.append(value.value)
            UpdateJsonValue.NullValue -> out.append("null")
        }
    }

    private fun writeString(out: StringBuilder, value: String) {
        requireWellFormed(value)
        out.append('"')
        value.forEach { c ->
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private fun requireWellFormed(value: String) {
        var index = 0
        while (index < value.length) {
            val c = value[index]
            if (Character.isHighSurrogate(c)) {
                require(index + 1 < value.length && Character.isLowSurrogate(value[index + 1])) {
                    "JSON string holds a lone surrogate"
                }
                index += 2
            } else {
                require(!Character.isLowSurrogate(c)) { "JSON string holds a lone surrogate" }
                index++
            }
        }
    }

    /** ECMAScript Number.prototype.toString of the IEEE double the JSON number denotes. */
    private fun canonicalNumber(raw: String): String {
        require(NUMBER.matches(raw)) { "JSON number is invalid" }
        val number = raw.toDouble()
        require(number.isFinite()) { "JSON number is out of range" }
        // -0.0 == 0.0 holds, so "-0" and underflowing input such as 1e-400 both write as 0.
        if (number == 0.0) return "0"
        val exact = BigDecimal(number)
        // The shortest decimal that reads back as the same double.
        var digits = exact
        // Rounds the exact binary value to 1, 2, … significant digits and stops at the first that
        // reads back as the same double; 17 digits always suffice, and 0.1 stops at precision 1.
        for (precision in 1..17) {
            val candidate = exact.round(MathContext(precision, RoundingMode.HALF_EVEN))
            if (candidate.toDouble() == number) {
                digits = candidate
                break
            }
        }
        val negative = digits.signum() < 0
        // Trimming trailing zeros changes k but not n, since precision minus scale depends only on
        // where the leading digit sits.
        val unscaled = digits.abs().unscaledValue().toString().trimEnd('0').ifEmpty { "0" }
        val k = unscaled.length
        // n is the decimal exponent such that the value is 0.digits * 10^n.
        val n = digits.abs().precision() - digits.abs().scale()
        // Worked cases: 100 is 1E+2 with k=1 and n=3 and writes "100"; 1.5 has k=2 and n=1 and
        // writes "1.5"; 0.000001 has n=-5 and writes "0.000001"; 1e21 has n=22 and falls through
        // to "1e+21".
        val body = when {
            n in k..21 -> unscaled + "0".repeat(n - k)
            n in 1..21 -> unscaled.substring(0, n) + "." + unscaled.substring(n)
            n in -5..0 -> "0." + "0".repeat(-n) + unscaled
            else -> {
                // Exponent form applies when n is above 21 or below -5: 1.5e-7 has unscaled 15 and
                // n=-6, which gives exponent -7 and "1.5e-7". A single digit gets no decimal
                // point.
                val exponent = n - 1
                val sign = if (exponent >= 0) "+" else "-"
                val mantissa = if (k == 1) unscaled else unscaled[0] + "." + unscaled.substring(1)
                mantissa + "e" + sign + kotlin.math.abs(exponent)
            }
        }
        return if (negative) "-$body" else body
    }

    /**
     * Strict JSON number grammar: no leading '+', no leading zeros such as 01, and no bare ".5" or
     * "1.". readNumber's character scan is looser and relies on this pattern.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    private class Parser(private val text: String) {
        private var index = 0

        fun atEnd(): Boolean = index == text.length

        fun skipWhitespace() {
            while (index < text.length && text[index] in " \t\r\n") index++
        }

        fun readValue(depth: Int): UpdateJsonValue {
            require(depth <= MAX_DEPTH) { "JSON document is nested too deeply" }
            require(index < text.length) { "JSON document ended early" }
            // Any other first character goes to readNumber, so a stray '}' or letter scans as an
            // empty or bad number and fails as "JSON number is invalid".
            return when (text[index]) {
                '{' -> readObject(depth)
                '[' -> readArray(depth)
                '"' -> UpdateJsonValue.StringValue(readString())
                't' -> literal("true", UpdateJsonValue.BooleanValue(true))
                'f' -> literal("false", UpdateJsonValue.BooleanValue(false))
                'n' -> literal("null", UpdateJsonValue.NullValue)
                else -> readNumber()
            }
        }

        private fun readObject(depth: Int): UpdateJsonValue.ObjectValue {
            index++
            val values = LinkedHashMap<String, UpdateJsonValue>()
            skipWhitespace()
            // The empty case is handled before the loop, so after a ',' the loop demands a key,
            // and a trailing comma as in {"a":1,} fails.
            if (peek() == '}') {
                index++
                return UpdateJsonValue.ObjectValue(values)
            }
            while (true) {
                skipWhitespace()
                require(peek() == '"') { "JSON object key expected" }
                val key = readString()
                skipWhitespace()
                expect(':')
                skipWhitespace()
                require(values.put(key, readValue(depth + 1)) == null) { "JSON object has a duplicate key" }
                skipWhitespace()
                when (peek()) {
                    ',' -> index++
                    '}' -> {
                        index++
                        return UpdateJsonValue.ObjectValue(values)
                    }
                    else -> throw IllegalArgumentException("JSON object is malformed")
                }
            }
        }

        private fun readArray(depth: Int): UpdateJsonValue.ArrayValue {
            index++
            val values = ArrayList<UpdateJsonValue>()
            skipWhitespace()
            if (peek() == ']') {
                index++
                return UpdateJsonValue.ArrayValue(values)
            }
            while (true) {
                skipWhitespace()
                values += readValue(depth + 1)
                skipWhitespace()
                when (peek()) {
                    ',' -> index++
                    ']' -> {
                        index++
                        return UpdateJsonValue.ArrayValue(values)
                    }
                    else -> throw IllegalArgumentException("JSON array is malformed")
                }
            }
        }

        private fun readString(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(index < text.length) { "JSON string is unterminated" }
                val c = text[index++]
                when {
                    c == '"' -> break
                    c == '\\' -> {
                        require(index < text.length) { "JSON escape is unterminated" }
                        when (val e = text[index++]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                require(index + 4 <= text.length) { "JSON unicode escape is truncated" }
                                val hex = text.substring(index, index + 4)
                                // Checked before toInt(16), which would otherwise accept a sign
                                // such as "-FFF".
                                require(hex.all { it in "0123456789abcdefABCDEF" }) { "JSON unicode escape is invalid" }
                                out.append(hex.toInt(16).toChar())
                                index += 4
                            }
                            else -> throw IllegalArgumentException("JSON escape is invalid: $e")
                        }
                    }
                    c < ' ' -> throw IllegalArgumentException("JSON string holds a control character")
                    else -> out.append(c)
                }
            }
            // Runs on the decoded text, so an escaped high surrogate with no low half fails here.
            return out.toString().also(::requireWellFormed)
        }

        private fun readNumber(): UpdateJsonValue.NumberValue {
            val start = index
            // The scan takes every number-like character before validating, so "1-2" is taken
            // whole and rejected rather than cut at the minus.
            while (index < text.length && text[index] in "+-0123456789.eE") index++
            val raw = text.substring(start, index)
            require(NUMBER.matches(raw)) { "JSON number is invalid" }
            return UpdateJsonValue.NumberValue(raw)
        }

        private fun literal(word: String, value: UpdateJsonValue): UpdateJsonValue {
            require(text.startsWith(word, index)) { "JSON literal is invalid" }
            index += word.length
            return value
        }

        private fun peek(): Char {
            require(index < text.length) { "JSON document ended early" }
            return text[index]
        }

        private fun expect(c: Char) {
            require(peek() == c) { "JSON '$c' expected" }
            index++
        }
    }
}
