/*
 * Holds one profile's eligibility result, with device counts, a capability digest and the
 * evaluation time.
 */
package com.talvira.desktop.core.integration

data class QaVoiceProfileEligibility(
    val profile: String,
    val eligible: Boolean,
    val relevantDeviceCount: Int,
    val capableDeviceCount: Int,
    val blockingDeviceCount: Int,
    val capabilityStateDigest: String,
    val evaluatedAt: String,
)
