/*
 * Holds the HTTP client's redirect policy, endpoint identification algorithm, allowed protocols
 * and SPKI pinning flag for inspection.
 */
package com.talvira.desktop.core.integration

import java.net.http.HttpClient

internal data class ProductionHttpClientPolicyEvidence(
    val redirectPolicy: HttpClient.Redirect,
    val endpointIdentificationAlgorithm: String,
    val allowedProtocols: Set<String>,
    val applicationSpkiPinningEnabled: Boolean
)
