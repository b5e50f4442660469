/*
 * Adapts the JDK manifest transport to DesktopUpdaterWrapperFetcher, turning each fetch result
 * into wrapper bytes or an exception.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.JdkProductionWindowsUpdateManifestTransport
import com.talvira.desktop.core.integration.WindowsUpdateManifestFetchResult
import java.io.IOException

/**
 * Defaults to a fresh JDK transport, but a different transport can be passed in.
 */
internal class ProductionDesktopUpdaterWrapperFetcher(
    private val transport: JdkProductionWindowsUpdateManifestTransport =
        JdkProductionWindowsUpdateManifestTransport(),
) : DesktopUpdaterWrapperFetcher {
    /**
     * NotModified still returns bytes, namely the previously accepted wrapper, so callers get the
     * same return shape whether or not the manifest changed.
     */
    override fun fetch(): ByteArray =
        when (val result = transport.fetch()) {
            is WindowsUpdateManifestFetchResult.Available -> result.wrapper
            is WindowsUpdateManifestFetchResult.NotModified -> result.acceptedWrapper
            // No offer and an unavailable service stay distinct: only the unavailable case raises
            // a plain IOException.
            WindowsUpdateManifestFetchResult.NoOffer -> throw DesktopUpdaterNoOfferException()
            WindowsUpdateManifestFetchResult.Unavailable ->
                throw IOException("Windows update service is unavailable")
        }
}
