/*
 * One update HTTP request, with an optional resume offset and an If-Range value.
 */
package com.talvira.desktop.core.integration

import java.net.URI

internal data class WindowsUpdateHttpRequest(
    val uri: URI,
    val rangeStart: Long?,
    val ifRange: String?,
)
