/*
 * A closeable HTTP response that gives update code its status code, headers and body stream.
 */
package com.talvira.desktop.core.integration

import java.io.Closeable
import java.io.InputStream

internal interface WindowsUpdateHttpResponse : Closeable {
    val statusCode: Int
    val headers: Map<String, String>
    val body: InputStream
}
