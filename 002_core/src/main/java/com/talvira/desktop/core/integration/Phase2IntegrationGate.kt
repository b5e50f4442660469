/*
 * Three compile-time flags, all false, and a gate that always throws.
 */
package com.talvira.desktop.core.integration

object Phase2IntegrationGate {
    const val signOutEnabled = false
    const val enrollmentEnabled = false
    const val networkActivationEnabled = false

    /**
     * Returns Nothing, so callers can use it where a value is expected.
     */
    fun requireEnabled(feature: BlockedIntegrationFeature): Nothing {
        throw IntegrationBlockedException(feature)
    }
}
