/*
 * Request handed to the transport: a target URI and optional headers.
 */
package com.talvira.desktop

import java.net.URI

data class DesktopDictationModelHttpRequest(
    val uri: URI,
    val headers: Map<String, String> = emptyMap(),
)
