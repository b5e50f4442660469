/*
 * Downloads the updater QA wrapper manifest from the isolated QA endpoint and returns it as bytes
 * capped at 65536. A non-200 status throws IOException, and an oversized body fails require with
 * IllegalArgumentException.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.IsolatedQaConfig
import java.io.IOException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

internal class JdkQaUpdaterWrapperFetcher(
    private val config: IsolatedQaConfig,
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .version(HttpClient.Version.HTTP_1_1)
        .build(),
) : DesktopUpdaterWrapperFetcher {
    override fun fetch(): ByteArray {
        val request = HttpRequest.newBuilder(config.resolve("/v1/qa/windows-updater/manifest"))
            .timeout(Duration.ofSeconds(20))
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The status is checked inside use, so the body stream is closed even when the response is
        // rejected.
        return response.body().use { body ->
            if (response.statusCode() != 200) {
                throw IOException("Updater QA wrapper is unavailable")
            }
            // Read one byte past the limit so an oversized payload can be detected.
            val bytes = body.readNBytes(65537)
            // A body of exactly 65536 bytes passes; getting 65537 back fails without reading any
            // further.
            require(bytes.size <= 65536) { "Updater QA wrapper exceeds its bound" }
            bytes
        }
    }
}
