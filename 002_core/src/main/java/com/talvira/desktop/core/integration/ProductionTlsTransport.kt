/*
 * Builds the shared production HTTP client and the authentication headers sent with its requests.
 * One policy evidence value sets the client's redirect mode, TLS protocols and endpoint
 * identification, so those settings come from a single place. The client is created on first use
 * and then reused. productionAuthenticationHeaders chooses application headers by mode, adds a
 * Bearer token from the session and an optional operation ID, and checks every name and value
 * before returning them as ordered pairs. newRequestBuilder copies such headers onto a request for
 * the evidence's target.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration
import java.time.Instant
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters

/** Returns the exact non-secret transport policy used by the production HTTP client. */
internal fun productionHttpClientPolicyEvidence(): ProductionHttpClientPolicyEvidence =
    ProductionHttpClientPolicyEvidence(
        redirectPolicy = HttpClient.Redirect.NEVER,
        endpointIdentificationAlgorithm = "HTTPS",
        allowedProtocols = ProductionTlsPolicy.allowedProtocols,
        applicationSpkiPinningEnabled = ProductionTlsPolicy.APPLICATION_SPKI_PINNING_ENABLED,
    )

/** Copies the provider's default JSSE parameters and restricts protocols and endpoint identification. */
internal fun newProductionSslParameters(evidence: ProductionHttpClientPolicyEvidence): SSLParameters =
    SSLContext.getDefault().defaultSSLParameters.apply {
        // Negotiation is limited to the allowed list; SSLParameters takes an array, so the list is
        // converted.
        protocols = evidence.allowedProtocols.toTypedArray()
        // With "HTTPS", JSSE checks the server certificate against the requested host name during
        // the handshake.
        endpointIdentificationAlgorithm = evidence.endpointIdentificationAlgorithm
    }

/**
 * Creates the platform-TLS client. Trust validation, hostname identification and
 * protocol negotiation are left to the standard Java provider.
 */
internal fun createProductionHttpClient(): HttpClient {
    // A single evidence instance feeds both the redirect setting and the SSL parameters, so the
    // two stay consistent.
    val evidence = productionHttpClientPolicyEvidence()
    return HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .followRedirects(evidence.redirectPolicy)
        // No Authenticator may be installed; Authorization is only a per-request header.
        .sslContext(SSLContext.getDefault())
        .sslParameters(newProductionSslParameters(evidence))
        .build()
}

/**
 * Kotlin's default lazy mode is synchronized, so only one thread builds the client and later
 * callers reuse it.
 */
internal val sharedProductionHttpClient: HttpClient by lazy(::createProductionHttpClient)

/**
 * Headers are added in list order, and HttpRequest.Builder.header appends rather than replaces.
 */
internal fun ProductionAuthenticatedPolicyEvidence.newRequestBuilder(): HttpRequest.Builder =
    HttpRequest.newBuilder(target).also { builder ->
        headers.forEach { (name, value) -> builder.header(name, value) }
    }

/** Builds the validated authentication headers for one request from the session's device token. */
internal fun productionAuthenticationHeaders(
    session: DesktopSession,
    mode: ProductionAuthenticationMode,
    operationId: String?,
    now: Instant,
): List<Pair<String, String>> {
    // The mode selects the application header set; only CapabilityRefresh refuses an operation ID.
    val application = when (mode) {
        ProductionAuthenticationMode.Normal ->
            ProductionProtocolV3Policy.authenticatedHeaders(session, now)
        ProductionAuthenticationMode.CapabilityRefresh -> {
            require(operationId == null) { "Capability refresh cannot carry a mutation operation ID" }
            ProductionProtocolV3Policy.capabilityRefreshHeaders(session, now)
        }
    }
    var copied = ""
    // The token bytes are decoded as UTF-8 inside the session callback.
    session.useDeviceToken { bytes -> copied = bytes.toString(Charsets.UTF_8) }
    // Accepts 1 to 4096 visible ASCII characters from '!' to '~'; an empty token, or one
    // containing a space or control character, is rejected.
    if (copied.length !in 1..4096 || copied.any { it !in '!'..'~' }) {
        throw ProductionTransportRejectedException("Production device credential is invalid")
    }
    // The linked map keeps insertion order: Authorization first, then application headers, then
    // the operation ID. A later entry with exactly the same name replaces an earlier one.
    return linkedMapOf("Authorization" to "Bearer $copied").apply {
        putAll(application)
        operationId?.let {
            put(
                "X-Klavsuts-Operation-Id",
                QaProtocolV3Mutation.validateOperationId(it),
            )
        }
    }.map { (name, value) ->
        if (
            name.isBlank() ||
            name.equals("Host", ignoreCase = true) ||
            name.any(::forbiddenHeaderCharacter)
        ) {
            // Host is refused in any letter case, as is any name that is blank or contains CR, LF
            // or NUL.
            throw ProductionTransportRejectedException(
                "Production authentication header name is invalid"
            )
        }
        // Values get the same CR, LF and NUL check so that no header line can be split.
        if (value.any(::forbiddenHeaderCharacter)) {
            throw ProductionTransportRejectedException(
                "Production authentication header value is invalid"
            )
        }
        name to value
    }
}

private fun forbiddenHeaderCharacter(character: Char): Boolean =
    character == '\r' || character == '\n' || character == '\u0000'
