package com.talvira.desktop.core.integration

/**
 * Result of a manifest request.
 */
internal sealed interface WindowsUpdateManifestFetchResult {
    /**
     * A manifest wrapper together with the ETag it was served with.
     */
    data class Available(
        val wrapper: ByteArray,
        val etag: String,
    ) : WindowsUpdateManifestFetchResult

    /**
     * An HTTP validator match; carries the previously accepted wrapper and its ETag.
     */
    data class NotModified(
        val acceptedWrapper: ByteArray,
        val etag: String,
    ) : WindowsUpdateManifestFetchResult

    /** No update is offered. */
    data object NoOffer : WindowsUpdateManifestFetchResult

    /** The manifest could not be obtained; this result carries no remote data. */
    data object Unavailable : WindowsUpdateManifestFetchResult
}
