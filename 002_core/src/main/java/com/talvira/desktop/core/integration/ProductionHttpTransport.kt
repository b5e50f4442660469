/*
 * Builds java.net.http requests for enrollment, authenticated JSON calls and authenticated
 * downloads, and sends every one through execute, which sends on the shared client, checks the
 * status and reads a bounded body. Enrollment builds its own request with enrollment headers. The
 * other three senders start from newAuthenticatedRequest, which checks the exact API URI and
 * network activation and then takes its header set from authenticatedPolicyEvidence. Each sender
 * resolves its path through ProductionNetworkConfig first, and network activation is checked
 * before any request is sent. Results come back as ProductionHttpWireResponse values holding the
 * status, body bytes and headers.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.Collections

/**
 * Production transport for enrollment and authenticated API requests with
 * time-bounded requests and byte-bounded responses.
 */
object ProductionHttpTransport {
    /**
     * Default cap for JSON responses, 64 MiB = 67,108,864 bytes; enrollment uses it, and it is the
     * default bound for sendAuthenticatedJson.
     */
    private const val MAX_PRODUCTION_JSON_RESPONSE_BYTES = 64 * 1024 * 1024
    /**
     * Upper limit for any bound a caller passes in, 80 MiB = 83,886,080 bytes; execute rejects
     * larger bounds, which also keeps maxResponseBytes + 1 within Int range.
     */
    private const val MAX_PRODUCTION_RESPONSE_BYTES = 80 * 1024 * 1024

    internal fun clientPolicyEvidenceForTest(): ProductionHttpClientPolicyEvidence =
        productionHttpClientPolicyEvidence()

    /**
     * Sends a non-empty JSON account-enrollment request to the register or
     * restore path only.
     */
    internal fun sendEnrollmentJson(
        path: String,
        payloadUtf8: ByteArray
    ): ProductionHttpWireResponse {
        // The path is compared exactly before it is resolved, so any other path, including one
        // with a query or a trailing slash, fails with IllegalArgumentException.
        require(
            path == "/v1/accounts/register" ||
                path == "/v1/accounts/restore"
        ) { "Production enrollment path is not allowed" }
        val target = ProductionNetworkConfig.resolveApiPath(path)
        ProductionProtocolV3Policy.requireNetworkActivation()
        require(payloadUtf8.isNotEmpty()) { "Production enrollment payload is empty" }
        val builder = HttpRequest.newBuilder(target)
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json; charset=utf-8")
        // Enrollment headers are added after Accept and Content-Type; header() appends, so a
        // repeated name gets several values rather than replacing the earlier one.
        ProductionProtocolV3Policy.enrollmentHeaders().forEach { (name, value) ->
            builder.header(name, value)
        }
        val request = builder
            .POST(HttpRequest.BodyPublishers.ofByteArray(payloadUtf8))
            .build()
        return execute(request, target, MAX_PRODUCTION_JSON_RESPONSE_BYTES)
    }

    /**
     * Sends an authenticated JSON request to an exact product-API path,
     * optionally guarded by an expected updated-at cursor.
     */
    internal fun sendAuthenticatedJson(
        session: DesktopSession,
        method: String,
        path: String,
        payloadUtf8: ByteArray?,
        mode: ProductionAuthenticationMode = ProductionAuthenticationMode.Normal,
        operationId: String? = null,
        expectedUpdatedAt: String? = null,
        maxResponseBytes: Int = MAX_PRODUCTION_JSON_RESPONSE_BYTES
    ): ProductionHttpWireResponse {
        val target = ProductionNetworkConfig.resolveApiPath(path)
        val request = newAuthenticatedRequest(target, session, mode, operationId)
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
        // The header carries the value returned by validateExpectedUpdatedAt, not the raw cursor;
        // an invalid cursor stops the request before it is built.
        expectedUpdatedAt?.let { cursor ->
            request.header(
                "X-Klavsuts-Expected-Updated-At",
                QaProtocolV3Mutation.validateExpectedUpdatedAt(cursor)
            )
        }
        // A null payload sends no body and no Content-Type; an empty array is rejected instead of
        // being sent as an empty JSON body.
        val body = if (payloadUtf8 != null) {
            require(payloadUtf8.isNotEmpty()) { "Production JSON payload is empty" }
            request.header("Content-Type", "application/json; charset=utf-8")
            HttpRequest.BodyPublishers.ofByteArray(payloadUtf8)
        } else {
            HttpRequest.BodyPublishers.noBody()
        }
        return execute(
            request.method(method, body).build(),
            target,
            maxResponseBytes
        )
    }

    /**
     * Downloads authenticated binary content bounded by [maxResponseBytes].
     */
    internal fun downloadAuthenticatedBytes(
        session: DesktopSession,
        path: String,
        maxResponseBytes: Int
    ): ProductionHttpWireResponse {
        val target = ProductionNetworkConfig.resolveApiPath(path)
        // Binary downloads get 30 seconds rather than the 20 used for JSON, and the caller must
        // supply the byte bound.
        val request = newAuthenticatedRequest(target, session)
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/octet-stream")
            .GET()
            .build()
        return execute(request, target, maxResponseBytes)
    }

    /**
     * Downloads authenticated image bytes, optionally sending a validated
     * If-None-Match; a not-modified response is accepted.
     */
    internal fun downloadAuthenticatedConditionalBytes(
        session: DesktopSession,
        path: String,
        maxResponseBytes: Int,
        ifNoneMatch: String? = null
    ): ProductionHttpWireResponse {
        val target = ProductionNetworkConfig.resolveApiPath(path)
        val request = newAuthenticatedRequest(target, session)
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "image/webp, image/jpeg, image/png")
            .apply {
                ifNoneMatch?.let {
                    // Only a strong ETag of exactly 64 lowercase hex characters inside double
                    // quotes passes; a W/ prefix, uppercase hex or any other length throws before
                    // the request is built.
                    require(it.matches(Regex("\"[0-9a-f]{64}\""))) { "Conditional ETag is invalid" }
                    header("If-None-Match", it)
                }
            }
            .GET()
            .build()
        // allowNotModified lets a 304 pass the status check; any body it carries is then read
        // under the same bound.
        return execute(request, target, maxResponseBytes, allowNotModified = true)
    }

    private fun execute(
        request: HttpRequest,
        target: URI,
        maxResponseBytes: Int,
        allowNotModified: Boolean = false
    ): ProductionHttpWireResponse {
        // The bound is checked before sending, so a bound of 0 or one above 80 MiB fails without
        // any network traffic.
        require(maxResponseBytes in 1..MAX_PRODUCTION_RESPONSE_BYTES) {
            "Production response byte bound is invalid"
        }
        val response = sharedProductionHttpClient.send(
            request,
            HttpResponse.BodyHandlers.ofInputStream()
        )
        if (allowNotModified) {
            ProductionResponseValidator.requireAcceptedOrNotModified(target, response)
        } else {
            ProductionResponseValidator.requireAccepted(target, response)
        }
        // One extra byte is read to detect responses that exceed the bound.
        val bytes = response.body().use { it.readNBytes(maxResponseBytes + 1) }
        // Example: with a 1,024-byte bound, up to 1,025 bytes are read; a body of exactly 1,024
        // bytes is returned, while 1,025 bytes means the body is longer than allowed.
        if (bytes.size > maxResponseBytes) {
            // The oversize buffer is zeroed before the throw so that its partial content does not
            // stay in that array.
            bytes.fill(0)
            throw ProductionTransportRejectedException("Production response exceeds its byte bound")
        }
        return ProductionHttpWireResponse(
            statusCode = response.statusCode(),
            body = bytes,
            headers = response.headers().map()
        )
    }

    /**
     * Creates a request builder carrying the authentication headers for an
     * exact API URI.
     */
    fun newAuthenticatedRequest(
        target: URI,
        session: DesktopSession,
        mode: ProductionAuthenticationMode = ProductionAuthenticationMode.Normal,
        operationId: String? = null,
        now: Instant = Instant.now()
    ): HttpRequest.Builder {
        // The URI is checked here and again inside authenticatedPolicyEvidence, so the test path
        // that skips the activation check still enforces it.
        ProductionNetworkConfig.requireExactApiUri(target)
        ProductionProtocolV3Policy.requireNetworkActivation()
        val evidence = authenticatedPolicyEvidence(target, session, mode, operationId, now)
        // The builder comes from the evidence object, so a sent request uses the same header map
        // that the test hook exposes.
        return evidence.newRequestBuilder()
    }

    /**
     * Builds the same authentication evidence as [newAuthenticatedRequest]
     * without requiring network activation, so it can be tested without
     * opening a socket.
     */
    internal fun authenticatedPolicyEvidenceForTest(
        target: URI,
        session: DesktopSession,
        mode: ProductionAuthenticationMode = ProductionAuthenticationMode.Normal,
        operationId: String? = null,
        now: Instant = Instant.now()
    ): ProductionAuthenticatedPolicyEvidence =
        authenticatedPolicyEvidence(target, session, mode, operationId, now)

    private fun authenticatedPolicyEvidence(
        target: URI,
        session: DesktopSession,
        mode: ProductionAuthenticationMode,
        operationId: String?,
        now: Instant
    ): ProductionAuthenticatedPolicyEvidence {
        ProductionNetworkConfig.requireExactApiUri(target)
        // CapabilityRefresh mode is allowed only on exactly /v1/devices/current/capabilities with
        // no query string; any other target throws before headers are built.
        if (mode == ProductionAuthenticationMode.CapabilityRefresh &&
            (target.rawPath != "/v1/devices/current/capabilities" || target.rawQuery != null)
        ) {
            throw ProductionTransportRejectedException(
                "Capability refresh headers are restricted to the current-device capability endpoint"
            )
        }
        // A LinkedHashMap keeps the header order produced by productionAuthenticationHeaders, and
        // the unmodifiable wrapper stops holders of the evidence from changing it.
        val headers = linkedMapOf<String, String>()
        headers.putAll(
            productionAuthenticationHeaders(
                session = session,
                mode = mode,
                operationId = operationId,
                now = now
            )
        )
        return ProductionAuthenticatedPolicyEvidence(
            target = target,
            headers = Collections.unmodifiableMap(headers)
        )
    }

}
