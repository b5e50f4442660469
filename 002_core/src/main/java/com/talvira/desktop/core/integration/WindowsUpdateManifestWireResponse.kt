package com.talvira.desktop.core.integration

/**
 * Header names are lower case; repeated values are joined with commas.
 */
internal class WindowsUpdateManifestWireResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
