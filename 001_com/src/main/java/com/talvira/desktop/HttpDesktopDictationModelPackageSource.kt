/*
 * Fetches a verified catalog of dictation models over HTTP and downloads one language's model
 * archive into a ".partial" file, resuming and retrying as needed. loadCatalog sends a conditional
 * request for the manifest, checks its headers, length and ETag, hands the body to the verifier
 * and caches the result with its ETag under a lock. downloadArtifact then requests the archive,
 * sending Range/If-Range when a partial file exists, checks the response headers, appends through
 * writeResponse and compares the finished file's SHA-256 against the catalog entry. Every request
 * goes through execute, which keeps URIs on either the loopback QA origin or the production API; a
 * failed download deletes the partial file.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.ProductionNetworkConfig
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/**
 * The default retryDelay sleeps 250 ms times the failed attempt number, so three attempts wait 250
 * ms and then 500 ms.
 */
internal class HttpDesktopDictationModelPackageSource(
    apiBaseUri: URI = ProductionNetworkConfig.apiAuthority,
    private val verifier: DesktopDictationModelCatalogVerifier = DesktopDictationModelCatalogVerifier(),
    private val transport: DesktopDictationModelHttpTransport = JdkDesktopDictationModelHttpTransport(),
    private val maxDownloadAttempts: Int = 3,
    private val retryDelay: (Int) -> Unit = { attempt -> Thread.sleep(250L * attempt) },
) : DesktopDictationModelPackageSource {
    // Checked at construction: a non-loopback base must equal the production authority, and a
    // loopback base may use http or https.
    private val baseUri = requireSafeApiBase(apiBaseUri)
    // Switches request checking to loopback rules and makes artifact URLs be rewritten onto this
    // base origin.
    private val loopbackQa = baseUri.host.lowercase() in LOOPBACK_HOSTS
    private val manifestUri = endpoint("/v1/app/desktop/dictation-models/manifest")
    // The lock serializes loadCatalog, so the read of cachedCatalog, the conditional request and
    // the cache update happen as one step.
    private val catalogLock = Any()
    @Volatile
    private var cachedCatalog: CachedCatalog? = null

    init {
        // Allows between one and five attempts per download.
        require(maxDownloadAttempts in 1..5)
    }

    override val configured: Boolean = true

    override fun downloadVerifiedManifestArtifact(
        language: DesktopDictationModelLanguage,
        destinationPartial: Path,
        onProgress: (Long, Long?) -> Unit,
    ): DesktopDictationModelPackage {
        require(destinationPartial.fileName.toString().endsWith(".partial")) {
            "Model download target must remain non-launchable"
        }
        // Each call starts from an absent file, so any partial that gets resumed was written by an
        // earlier attempt in this same call.
        require(!Files.exists(destinationPartial)) { "Model download target already exists" }
        // The catalog is revalidated on every download, and the cached ETag lets the server answer
        // 304.
        val artifact = loadCatalog().catalog.requireModel(language)
        downloadArtifact(artifact, destinationPartial, onProgress)
        return artifact.installationDescriptor()
    }

    private fun loadCatalog(): CachedCatalog = synchronized(catalogLock) {
        val cached = cachedCatalog
        // The first request has no cache and so sends no If-None-Match header.
        val headers = cached?.let { mapOf("If-None-Match" to it.etag) }.orEmpty()
        execute(DesktopDictationModelHttpRequest(manifestUri, headers)).use { response ->
            when (response.statusCode) {
                200 -> {
                    response.requireHeader("content-type", "application/json")
                    response.requireHeader("cache-control", "no-cache, max-age=0, must-revalidate")
                    response.requireHeader("x-content-type-options", "nosniff")
                    val declaredLength = response.headers.singleHeader("content-length")?.toLongOrNull()
                        ?: error("Model catalog Content-Length is missing")
                    // The declared length must be between 1 and 65536 bytes, and the body read
                    // must match it exactly.
                    require(declaredLength in 1..65536)
                    val body = response.body.readBounded(65536)
                    require(body.size.toLong() == declaredLength) { "Model catalog Content-Length mismatch" }
                    val etag = response.headers.singleHeader("etag")
                        ?: throw IllegalArgumentException("Model catalog ETag is missing")
                    // The ETag must be the body's SHA-256 as quoted uppercase hex, which ties the
                    // cache key to the exact bytes.
                    require(etag == body.quotedSha256()) { "Model catalog ETag mismatch" }
                    val catalog = verifier.verify(body)
                    // Sequence rule: with cached sequence 7, a new catalog with sequence 6 is
                    // rejected, 7 is accepted only with the same canonical hash, and 8 is
                    // accepted.
                    if (cached != null) {
                        require(catalog.sequence >= cached.catalog.sequence) {
                            "Model catalog sequence regressed"
                        }
                        require(
                            catalog.sequence != cached.catalog.sequence ||
                                catalog.canonicalSha256 == cached.catalog.canonicalSha256,
                        ) { "Model catalog changed without a sequence advance" }
                    }
                    CachedCatalog(catalog, etag).also { cachedCatalog = it }
                }
                // A 304 is accepted only when a catalog is already cached.
                304 -> cached ?: throw IllegalArgumentException("Unexpected model catalog 304")
                404 -> throw IOException("Каталог языковых моделей пока не опубликован.")
                503 -> throw IOException("Каталог языковых моделей временно недоступен.")
                else -> throw IOException("Сервер отклонил каталог языковых моделей.")
            }
        }
    }

    private fun downloadArtifact(
        artifact: DesktopDictationModelCatalogArtifact,
        destination: Path,
        onProgress: (Long, Long) -> Unit,
    ) {
        // In loopback QA only the raw path of the artifact URL is kept and placed on the base
        // origin, so any query is dropped.
        val target = if (loopbackQa) endpoint(artifact.url.rawPath) else artifact.url
        var attempt = 1
        onProgress(0, artifact.byteLength)
        try {
            while (attempt <= maxDownloadAttempts) {
                ensureNotInterrupted()
                // The size of the partial left by an earlier attempt becomes the resume offset,
                // and 0 is used when no file exists.
                val startOffset = if (Files.isRegularFile(destination)) Files.size(destination) else 0L
                require(startOffset in 0..artifact.byteLength) { "Model partial length is invalid" }
                // If-Range carries the quoted digest, so the server should send 206 only when the
                // stored archive still has that ETag and a full 200 otherwise.
                val headers = if (startOffset > 0L) {
                    mapOf(
                        "Range" to "bytes=$startOffset-",
                        "If-Range" to artifact.sha256.quoteDigest(),
                    )
                } else {
                    emptyMap()
                }
                try {
                    execute(DesktopDictationModelHttpRequest(target, headers)).use { response ->
                        response.validateArtifactHeaders(artifact)
                        // Resuming needs both a Range request and a 206 reply, so a 206 sent
                        // without a Range request fails the check below.
                        val resume = startOffset > 0L && response.statusCode == 206
                        if (resume) {
                            response.validatePartialResponse(artifact, startOffset)
                        } else {
                            check(response.statusCode == 200) { "Model artifact HTTP status is not resumable" }
                            response.validateFullResponse(artifact)
                            // The old partial, even an empty one, is dropped before a full 200 body
                            // is written, so the CREATE_NEW open in writeResponse does not fail.
                            Files.deleteIfExists(destination)
                        }
                        response.body.writeResponse(
                            destination = destination,
                            initialBytes = if (resume) startOffset else 0L,
                            expectedBytes = artifact.byteLength,
                            onProgress = onProgress,
                        )
                    }
                    // A body that ends early still returns normally, and the shorter file is
                    // resumed on the next pass without a retry delay.
                    val downloaded = Files.size(destination)
                    if (downloaded == artifact.byteLength) {
                        // A corrupt full-length file is dropped, so the next attempt downloads it
                        // again instead of resuming past its end.
                        val verified = destination.sha256() == artifact.sha256
                        if (!verified) Files.deleteIfExists(destination)
                        require(verified) {
                            "Model artifact SHA-256 mismatch"
                        }
                        return
                    }
                    // A file larger than the catalog length is an error, so it is caught, retried
                    // and then deleted.
                    require(downloaded < artifact.byteLength) { "Model artifact exceeds signed length" }
                } catch (error: InterruptedException) {
                    // Cancellation skips the retry budget and reaches the outer handler, which
                    // deletes the partial.
                    throw error
                } catch (error: Exception) {
                    // Only the last attempt's error propagates; earlier ones wait and loop.
                    if (attempt >= maxDownloadAttempts) throw error
                    retryDelay(attempt)
                }
                attempt += 1
            }
            // Reached when the final attempt ends with a short file and no exception.
            error("Model download retry budget exhausted")
        } catch (error: Exception) {
            // Any failure, including cancellation, removes the partial, so the next call starts
            // clean.
            Files.deleteIfExists(destination)
            throw error
        }
    }

    private fun InputStream.writeResponse(
        destination: Path,
        initialBytes: Long,
        expectedBytes: Long,
        onProgress: (Long, Long) -> Unit,
    ) {
        // A nonzero start appends to the existing partial, while a full download needs the file to
        // be absent so that CREATE_NEW succeeds.
        val append = initialBytes != 0L
        val options = if (append) {
            arrayOf(StandardOpenOption.WRITE, StandardOpenOption.APPEND)
        } else {
            arrayOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        }
        var bytes = initialBytes
        FileChannel.open(destination, *options).use { channel ->
            val buffer = ByteArray(65536)
            while (true) {
                ensureNotInterrupted()
                val read = read(buffer)
                if (read < 0) break
                if (read == 0) continue
                // The check runs before the write, so the file never grows past the catalog
                // length.
                require(bytes + read <= expectedBytes) { "Model response exceeds signed byte length" }
                val block = ByteBuffer.wrap(buffer, 0, read)
                while (block.hasRemaining()) channel.write(block)
                bytes += read
                onProgress(bytes, expectedBytes)
            }
            // Data is forced to storage before the caller reads the file size and hashes it.
            channel.force(true)
        }
    }

    private fun DesktopDictationModelHttpResponse.validateArtifactHeaders(
        artifact: DesktopDictationModelCatalogArtifact,
    ) {
        require(statusCode == 200 || statusCode == 206) { "Model artifact request failed" }
        requireHeader("content-type", "application/zip")
        requireHeader("cache-control", "public, max-age=31536000, immutable")
        requireHeader("x-content-type-options", "nosniff")
        // The ETag must equal the quoted digest, the same value sent in If-Range.
        requireHeader("etag", artifact.sha256.quoteDigest())
        requireHeader("accept-ranges", "bytes")
        requireHeader(
            "content-disposition",
            """attachment; filename="${artifact.fileName}"""",
        )
    }

    private fun DesktopDictationModelHttpResponse.validateFullResponse(
        artifact: DesktopDictationModelCatalogArtifact,
    ) {
        require(headers.singleHeader("content-range") == null) { "HTTP 200 carried Content-Range" }
        // A full response must announce exactly the catalog byte length.
        require(headers.singleHeader("content-length")?.toLongOrNull() == artifact.byteLength) {
            "Model artifact Content-Length mismatch"
        }
    }

    private fun DesktopDictationModelHttpResponse.validatePartialResponse(
        artifact: DesktopDictationModelCatalogArtifact,
        expectedStart: Long,
    ) {
        val contentRange = headers.singleHeader("content-range") ?: error("Missing model Content-Range")
        val match = CONTENT_RANGE.matchEntire(contentRange) ?: error("Invalid model Content-Range")
        val start = match.groupValues[1].toLong()
        val end = match.groupValues[2].toLong()
        val total = match.groupValues[3].toLong()
        // Example: with 400 bytes on disk and a 1000-byte archive, only "bytes 400-999/1000"
        // passes, and it needs a Content-Length of 600.
        require(
            start == expectedStart &&
                end >= start &&
                end < total &&
                total == artifact.byteLength,
        ) { "Model Content-Range does not match the signed artifact" }
        require(headers.singleHeader("content-length")?.toLongOrNull() == end - start + 1L) {
            "Partial model Content-Length mismatch"
        }
    }

    // Every request checks for cancellation and checks its URI before the transport is called.
    private fun execute(request: DesktopDictationModelHttpRequest): DesktopDictationModelHttpResponse {
        ensureNotInterrupted()
        requireRequestUri(request.uri)
        return transport.execute(request)
    }

    private fun requireRequestUri(uri: URI) {
        if (loopbackQa) {
            // QA requests must stay on the same loopback authority as the base, including its
            // port, with no user info or fragment.
            require(
                uri.scheme in setOf("http", "https") &&
                    uri.host.lowercase() in LOOPBACK_HOSTS &&
                    uri.rawAuthority == baseUri.rawAuthority &&
                    uri.userInfo == null &&
                    uri.fragment == null,
            ) { "QA model request escaped loopback" }
            return
        }
        ProductionNetworkConfig.requireExactApiUri(uri)
    }

    // Builds a URI from the base scheme, host and port plus the given path, with no query or
    // fragment.
    private fun endpoint(path: String) = URI(
        baseUri.scheme,
        null,
        baseUri.host,
        baseUri.port,
        path,
        null,
        null,
    )

    private fun requireSafeApiBase(value: URI): URI {
        require(
            value.isAbsolute &&
                !value.isOpaque &&
                value.userInfo == null &&
                value.fragment == null,
        )
        // The base must be a bare origin whose path is "/" and which has no query.
        require(value.rawPath == "/" && value.rawQuery == null) {
            "Model API base must be an origin"
        }
        val host = value.host?.lowercase() ?: error("Model API host is missing")
        if (host in LOOPBACK_HOSTS) {
            require(value.scheme in setOf("http", "https"))
        } else {
            // Any non-loopback base must equal the production authority, so the default is the
            // only accepted non-loopback value.
            require(value == ProductionNetworkConfig.apiAuthority) {
                "Production model API authority is immutable"
            }
        }
        return value
    }

    private fun ensureNotInterrupted() {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("Model download cancelled")
        }
    }

    private fun DesktopDictationModelHttpResponse.requireHeader(name: String, expected: String) {
        require(headers.singleHeader(name) == expected) { "Invalid model response header: $name" }
    }

    // Wraps a hex digest in double quotes, the ETag form used in headers.
    private fun String.quoteDigest(): String = "\"$this\""

    private fun ByteArray.quotedSha256(): String = "\"${MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02X".format(it) }}\""

    // Streams the file through SHA-256 and returns unquoted uppercase hex, which is compared with
    // the catalog's sha256 field.
    private fun Path.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(this).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02X".format(it) }
    }

    // Pairs a verified catalog with the ETag it was served under, used both for If-None-Match and
    // for the sequence checks.
    private data class CachedCatalog(
        val catalog: DesktopDictationModelCatalog,
        val etag: String,
    )

    private companion object {
        /**
         * IPv6 loopback is listed both bare and in brackets so either host form matches.
         */
        private val LOOPBACK_HOSTS = setOf("127.0.0.1", "::1", "[::1]", "localhost")
        /**
         * Matches only the single-range form "bytes start-end/total" with a known total.
         */
        private val CONTENT_RANGE = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
    }
}
