package com.talvira.desktop.core.integration

import java.util.Collections
import javax.net.ssl.SSLParameters

/**
 * Fixed TLS policy: only TLS 1.3 and TLS 1.2 are accepted, and no
 * application SPKI pinning is applied.
 */
object ProductionTlsPolicy {
    const val APPLICATION_SPKI_PINNING_ENABLED: Boolean = false

    val allowedProtocols: Set<String> = Collections.unmodifiableSet(
        linkedSetOf("TLSv1.3", "TLSv1.2"),
    )

    fun newDefaultWebPkiParameters(): SSLParameters =
        newProductionSslParameters(productionHttpClientPolicyEvidence())

    fun requireAllowedProtocol(protocol: String?): String {
        // A null protocol is not in the set, so it is rejected too; matching is exact and
        // case-sensitive.
        if (protocol !in allowedProtocols) {
            throw ProductionTransportRejectedException(
                "Production TLS protocol is missing or below TLS 1.2",
            )
        }
        // Cannot throw here, because a set member is never null.
        return checkNotNull(protocol)
    }
}
