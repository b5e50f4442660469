/*
 * Downloads one map tile over HTTP and returns its bytes. The request asks for PNG and sets the
 * configured User-Agent. A non-200 status, a non-PNG Content-Type, or an empty or oversized body
 * throws IllegalArgumentException.
 */
package com.talvira.desktop

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

internal class HttpDesktopMapTileProvider(
	private val config: DesktopMapTileProviderConfig,
	private val client: HttpClient = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(8))
		.followRedirects(HttpClient.Redirect.NEVER)
		.build(),
) : DesktopMapTileProvider {
	override fun fetch(key: DesktopMapTileKey): ByteArray {
		val request = HttpRequest.newBuilder(config.tileUri(key))
			.timeout(Duration.ofSeconds(12))
			.header("Accept", "image/png")
			.header("User-Agent", config.userAgent)
			.GET()
			.build()
		val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
		// use closes the body stream on every path, including when a require check throws.
		return response.body().use { body ->
			require(response.statusCode() == 200) { "Map tile response status is invalid" }
			val contentType = response.headers().firstValue("Content-Type").orElse("")
			require(contentType.startsWith("image/png")) { "Map tile response type is invalid" }
			// Read one byte past the 512 KiB bound so oversized tiles are detected.
			body.readNBytes(524_289).also {
				// A 600 KB body reads 524,289 bytes and fails, and an empty body reads 0 bytes and
				// fails too.
				require(it.size in 1..524_288) { "Map tile response exceeds its byte bound" }
			}
		}
	}
}
