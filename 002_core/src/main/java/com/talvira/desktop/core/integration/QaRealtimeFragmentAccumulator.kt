/*
 * Joins text fragments into one message, capped at maxChars in total, and clears the buffer
 * whenever it throws or returns a message.
 */
package com.talvira.desktop.core.integration

internal class QaRealtimeFragmentAccumulator(
    private val maxChars: Int = MAX_REALTIME_MESSAGE_CHARS
) {
    private val value = StringBuilder()

    init {
        require(maxChars > 0) { "Realtime message bound must be positive" }
    }

    @Synchronized
    fun append(fragment: CharSequence, last: Boolean): String? {
        // Comparing against the remaining room avoids overflow. For example, with a bound of 16384
        // and 16000 chars buffered, a 500-char fragment throws, since 500 > 384.
        if (fragment.length > maxChars - value.length) {
            value.setLength(0)
            throw QaRealtimeMessageTooLargeException()
        }
        value.append(fragment)
        if (!last) return null
        return value.toString().also { value.setLength(0) }
    }

    @Synchronized
    fun clear() {
        value.setLength(0)
    }
}
