/*
 * Sends GET requests for dictation model data through the JDK HTTP client and returns the status,
 * headers and an unread body stream. The default client never follows redirects and uses HTTP/1.1,
 * so a redirect arrives as its 3xx status. The caller owns the returned response and must close
 * it.
 */
package com.talvira.desktop

import java.io.InputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale

internal class JdkDesktopDictationModelHttpTransport(
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .version(HttpClient.Version.HTTP_1_1)
        .build(),
) : DesktopDictationModelHttpTransport {
    override fun execute(request: DesktopDictationModelHttpRequest): DesktopDictationModelHttpResponse {
        val builder = HttpRequest.newBuilder(request.uri)
            .timeout(Duration.ofSeconds(90))
            .GET()
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        // The body is streamed, not buffered, so the 90-second timeout covers only the wait for
        // response headers.
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream())
        return object : DesktopDictationModelHttpResponse {
            override val statusCode: Int = response.statusCode()
            // Header names are lowercased with Locale.ROOT and repeated values joined by commas,
            // so values a and b for one name become "a,b".
            override val headers: Map<String, String> = response.headers().map()
                .mapKeys { (name, _) -> name.lowercase(Locale.ROOT) }
                .mapValues { (_, values) -> values.joinToString(",") }
            override val body: InputStream = response.body()

            override fun close() {
                body.close()
            }
        }
    }
}
