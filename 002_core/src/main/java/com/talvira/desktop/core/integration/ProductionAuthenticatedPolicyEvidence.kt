/*
 * Pairs a target URI with a map of header names to values.
 */
package com.talvira.desktop.core.integration

import java.net.URI

data class ProductionAuthenticatedPolicyEvidence(
    val target: URI,
    val headers: Map<String, String>,
)
