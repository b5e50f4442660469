/*
 * Implements WindowsUpdateHttpTransport with the JDK client. It issues a GET, optionally resuming
 * from a byte offset, and returns the status, the lowercased headers and an unread body stream
 * that the caller must close.
 */
package com.talvira.desktop.core.integration

import java.io.InputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale

internal class JdkWindowsUpdateHttpTransport(
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .version(HttpClient.Version.HTTP_1_1)
        .build(),
) : WindowsUpdateHttpTransport {
    override fun execute(request: WindowsUpdateHttpRequest): WindowsUpdateHttpResponse {
        val builder = HttpRequest.newBuilder(request.uri)
            .timeout(Duration.ofSeconds(60))
            .GET()
        // A resume with rangeStart 1000 sends Range bytes=1000-. It also requires ifRange, or
        // requireNotNull throws.
        request.rangeStart?.let {
            builder.header("Range", "bytes=$it-")
            builder.header("If-Range", requireNotNull(request.ifRange))
        }
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream())
        return object : WindowsUpdateHttpResponse {
            override val statusCode: Int = response.statusCode()
            override val headers: Map<String, String> = response.headers().map()
                .mapKeys { it.key.lowercase(Locale.ROOT) }
                .mapValues { it.value.joinToString(",") }
            // The body is streamed rather than buffered, and calling close on the response closes
            // this stream.
            override val body: InputStream = response.body()
            override fun close() = body.close()
        }
    }
}
