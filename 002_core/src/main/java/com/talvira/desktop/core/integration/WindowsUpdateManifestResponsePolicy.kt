package com.talvira.desktop.core.integration

import java.security.MessageDigest

/**
 * Maps a production manifest response to a fetch result. Only a well-formed 200, or a 304 that
 * matches the accepted ETag and wrapper, carries a wrapper; 204 and 404 mean no offer.
 */
internal object WindowsUpdateManifestResponsePolicy {
    const val MaxWrapperBytes = 65_536

    fun validate(
        response: WindowsUpdateManifestWireResponse,
        acceptedEtag: String?,
        acceptedWrapper: ByteArray?,
    ): WindowsUpdateManifestFetchResult =
        when (response.statusCode) {
            200 -> available(response)
            // A 304 is meaningful only when both the ETag sent and the wrapper it names are held.
            304 -> if (
                acceptedEtag != null &&
                acceptedWrapper != null &&
                (response.headers["etag"]?.trim() ?: acceptedEtag) == acceptedEtag
            ) {
                WindowsUpdateManifestFetchResult.NotModified(acceptedWrapper.copyOf(), acceptedEtag)
            } else {
                WindowsUpdateManifestFetchResult.Unavailable
            }

            204, 404 -> WindowsUpdateManifestFetchResult.NoOffer
            else -> WindowsUpdateManifestFetchResult.Unavailable
        }

    private fun available(response: WindowsUpdateManifestWireResponse): WindowsUpdateManifestFetchResult {
        val body = response.body
        val contentType = response.headers["content-type"]?.substringBefore(';')?.trim()
        val etag = response.headers["etag"]?.trim()
        // The ETag must be the quoted uppercase SHA-256 of the body, so it is sent back unchanged
        // as If-None-Match.
        return if (
            body.size in 1..MaxWrapperBytes &&
            contentType.equals("application/json", ignoreCase = true) &&
            response.headers["x-content-type-options"]?.trim().equals("nosniff", ignoreCase = true) &&
            etag != null &&
            etag == quotedSha256(body)
        ) {
            WindowsUpdateManifestFetchResult.Available(body, etag)
        } else {
            WindowsUpdateManifestFetchResult.Unavailable
        }
    }

    private fun quotedSha256(bytes: ByteArray): String =
        "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) } + "\""
}
