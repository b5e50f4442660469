/*
 * Rejects production HTTP responses whose URI, status or TLS session breaks policy by throwing
 * ProductionTransportRejectedException. Both HttpResponse overloads pull evidence out of the
 * response and pass it to the evidence overload, which runs every check in turn.
 */
package com.talvira.desktop.core.integration

import java.net.URI
import java.net.http.HttpResponse

object ProductionResponseValidator {
    /**
     * Checks run in order and the first failure throws; a 302 at the requested URI passes both URI
     * checks and stops at the redirect check.
     */
    fun requireAccepted(evidence: ProductionResponseEvidence) {
        ProductionNetworkConfig.requireExactApiUri(evidence.requestedUri)
        ProductionNetworkConfig.requireExactApiUri(evidence.finalUri)
        if (evidence.finalUri != evidence.requestedUri) {
            throw ProductionTransportRejectedException(
                "Production response changed the request URI",
            )
        }
        if (evidence.statusCode in 300..399) {
            throw ProductionTransportRejectedException(
                "Production redirects are forbidden",
            )
        }
        // A plain-HTTP response stops here, so a missing session never reaches the protocol check,
        // which would also reject a null protocol.
        if (!evidence.sslSessionPresent) {
            throw ProductionTransportRejectedException(
                "Production response has no authenticated TLS session",
            )
        }
        ProductionTlsPolicy.requireAllowedProtocol(evidence.tlsProtocol)
    }

    fun requireAccepted(
        requestedUri: URI,
        response: HttpResponse<*>,
    ) {
        val session = response.sslSession().orElse(null)
        requireAccepted(
            ProductionResponseEvidence(
                requestedUri = requestedUri,
                finalUri = response.uri(),
                statusCode = response.statusCode(),
                sslSessionPresent = session != null,
                tlsProtocol = session?.protocol,
            ),
        )
    }

    fun requireAcceptedOrNotModified(
        requestedUri: URI,
        response: HttpResponse<*>,
    ) {
        // Any other 3xx status takes the normal path and is rejected as a redirect.
        if (response.statusCode() != 304) {
            requireAccepted(requestedUri, response)
            return
        }
        // A 304 is validated like a 200 so it is not treated as a redirect.
        val session = response.sslSession().orElse(null)
        requireAccepted(
            ProductionResponseEvidence(
                requestedUri = requestedUri,
                finalUri = response.uri(),
                statusCode = 200,
                sslSessionPresent = session != null,
                tlsProtocol = session?.protocol,
            ),
        )
    }
}
