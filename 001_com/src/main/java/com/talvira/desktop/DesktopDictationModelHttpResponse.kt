package com.talvira.desktop

import java.io.Closeable
import java.io.InputStream

/**
 * Byte-stream HTTP response used for desktop model distribution.
 */
interface DesktopDictationModelHttpResponse : Closeable {
    val statusCode: Int
    /**
     * singleHeader lowercases names before lookup, so keys here should be lowercase.
     */
    val headers: Map<String, String>
    val body: InputStream
}
