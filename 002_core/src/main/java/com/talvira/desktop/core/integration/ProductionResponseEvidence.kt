/*
 * Carries the facts about one HTTPS response that the validator checks.
 */
package com.talvira.desktop.core.integration

import java.net.URI

data class ProductionResponseEvidence(
    val requestedUri: URI,
    val finalUri: URI,
    val statusCode: Int,
    val sslSessionPresent: Boolean,
    val tlsProtocol: String?,
)
