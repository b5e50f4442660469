/*
 * Fetches the update manifest from the production API over HTTP/1.1 with redirects turned off. It
 * sends If-None-Match when acceptedEtag is given. It then hands the status, the headers and at
 * most 65537 body bytes to WindowsUpdateManifestResponsePolicy.validate, together with the
 * accepted ETag and wrapper.
 */
package com.talvira.desktop.core.integration

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale

internal class JdkProductionWindowsUpdateManifestTransport(
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .version(HttpClient.Version.HTTP_1_1)
        .build(),
) {
    fun fetch(acceptedEtag: String? = null, acceptedWrapper: ByteArray? = null): WindowsUpdateManifestFetchResult {
        // This is called before the request is built or sent.
        ProductionNetworkConfig.requireUpdaterNetworkActivation()
        val request = HttpRequest.newBuilder(ProductionNetworkConfig.resolveApiPath(ManifestPath))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .GET()
            .also { builder -> acceptedEtag?.let { builder.header("If-None-Match", it) } }
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // Reads one byte past the accepted size so oversized bodies can be detected.
        val bytes = response.body().use { it.readNBytes(65537) }
        return WindowsUpdateManifestResponsePolicy.validate(
            WindowsUpdateManifestWireResponse(
                statusCode = response.statusCode(),
                headers = response.headers().map().mapKeys { it.key.lowercase(Locale.ROOT) }.mapValues { it.value.joinToString(",") },
                body = bytes,
            ),
            acceptedEtag = acceptedEtag,
            acceptedWrapper = acceptedWrapper,
        )
    }

    companion object {
        const val ManifestPath = "/v1/app/windows/update-manifest"
    }
}
