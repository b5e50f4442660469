/*
 * Applies the protocol-3 rules to stored Desktop sessions and builds the headers and enrollment
 * payload that production requests carry. requireStoredSession first consults
 * ProductionStoredSessionPolicy on protocol and storage binding, then runs capabilityFreshness.
 * capabilityFreshness uses requireProductionProtocolState to check the protocol bounds and profile
 * list and to parse the capability expiry. authenticatedHeaders additionally demands Current
 * freshness, while capabilityRefreshHeaders accepts a stale capability so that a refresh can still
 * be sent. bindFreshEnrollment rebuilds a newly enrolled session with the production storage
 * binding.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession
import java.time.Instant
import java.util.Collections
import org.json.JSONObject

/**
 * Production Desktop protocol-v3 qualification boundary. Rollback to protocol 2,
 * compatibility snapshots and websocket state transfer are not allowed.
 */
object ProductionProtocolV3Policy {
    const val selectedProtocol = 3
    /**
     * Computed once, when the object initialises, from the codec availability at that moment, and
     * wrapped as an unmodifiable copy.
     */
    val advertisedProfiles: List<String> =
        Collections.unmodifiableList(
            QaProtocolV3.advertisedProfiles(VoiceOpusOggV1.codecAvailable()).toList(),
        )
    const val legacyProtocol2Allowed = false
    const val singleResponseSnapshotAllowed = false
    const val websocketCarriesState = false
    /**
     * The profile list advertised when the codec is available; it is accepted as stored state so
     * such sessions still load, though capabilityFreshness requests a refresh whenever it differs
     * from advertisedProfiles.
     */
    private val migratableFormerVoiceProfiles = QaProtocolV3.advertisedProfiles(true)

    fun enrollmentHeaders(): Map<String, String> {
        return mapOf(
            "X-Klavsuts-Protocol" to selectedProtocol.toString(),
        )
    }

    /**
     * Requires only a valid stored session, not a fresh one, so these headers can be used to renew
     * an expired or mismatched capability.
     */
    fun capabilityRefreshHeaders(
        session: DesktopSession,
        now: Instant = Instant.now(),
    ): Map<String, String> {
        requireStoredSession(session, now)
        return enrollmentHeaders()
    }

    fun authenticatedHeaders(
        session: DesktopSession,
        now: Instant = Instant.now(),
    ): Map<String, String> {
        requireStoredSession(session, now)
        // Any state other than Current, such as an expired capability or changed profiles, blocks
        // authenticated requests until a refresh.
        if (capabilityFreshness(session, now) != ProductionCapabilityFreshness.Current) {
            throw ProductionCapabilityRefreshRequiredException()
        }
        return mapOf(
            "X-Klavsuts-Protocol" to selectedProtocol.toString(),
            "X-Klavsuts-Capability-Revision" to session.protocolState.capabilityRevision.toString(),
            "X-Klavsuts-Capability-Digest" to session.protocolState.capabilityDigest,
        )
    }

    fun addEnrollmentFields(payload: JSONObject): JSONObject {
        // A missing platform defaults to "windows" and passes; any other value fails, and put then
        // forces the field to "windows".
        require(payload.optString("platform", "windows") == "windows") {
            "Production Desktop enrollment platform must be Windows"
        }
        // These capabilities are decided by the server, so a payload that already carries any of
        // them is rejected outright.
        require(
            !payload.has("reports_location") &&
                !payload.has("reports_battery") &&
                !payload.has("supports_fcm")
        ) {
            "Production Desktop enrollment cannot send client-authoritative policy capabilities"
        }
        return QaProtocolV3.addEnrollmentFields(
            payload.put("platform", "windows"),
            advertisedProfiles,
        )
    }

    fun requireStoredSession(
        session: DesktopSession,
        now: Instant = Instant.now(),
    ): DesktopSession {
        // The stored-session policy sees only the selected protocol and storage binding; the
        // profile and expiry checks follow in capabilityFreshness.
        val decision = ProductionStoredSessionPolicy.evaluate(
            ProductionStoredSessionMetadata(
                session.protocolState.selectedProtocol,
                session.storageBinding,
            ),
        )
        if (decision is ProductionStoredSessionDecision.Rejected) {
            throw ProductionSessionRejectedException(
                "Stored Desktop session is incompatible with the immutable production-v3 channel: " +
                    decision.reason,
            )
        }
        // Validates the stored protocol state and capability expiry; the
        // freshness result itself is left to the callers.
        capabilityFreshness(session, now)
        return session
    }

    fun bindFreshEnrollment(
        session: DesktopSession,
        now: Instant = Instant.now(),
    ): DesktopSession {
        // Only an unbound session can be bound; require throws IllegalArgumentException otherwise.
        require(session.storageBinding == null) {
            "Fresh production enrollment is already bound"
        }
        if (capabilityFreshness(session, now) != ProductionCapabilityFreshness.Current) {
            throw ProductionSessionRejectedException(
                "Fresh production enrollment returned an expired capability document",
            )
        }
        // Key material is copied inside the use callbacks into local arrays that the finally block
        // zeroes whether construction succeeds or throws.
        var deviceToken = byteArrayOf()
        var privateKey = byteArrayOf()
        var publicKey = byteArrayOf()
        session.useDeviceToken { deviceToken = it.copyOf() }
        session.usePrivateKey { privateKey = it.copyOf() }
        session.usePublicKey { publicKey = it.copyOf() }
        return try {
            DesktopSession(
                ownerId = session.ownerId,
                nickname = session.nickname,
                deviceId = session.deviceId,
                deviceToken = deviceToken,
                privateKey = privateKey,
                publicKey = publicKey,
                protocolState = session.protocolState,
                storageBinding = ProductionDesktopDataChannel.storageBinding,
            )
        } finally {
            deviceToken.fill(0)
            privateKey.fill(0)
            publicKey.fill(0)
        }
    }

    fun capabilityFreshness(
        session: DesktopSession,
        now: Instant = Instant.now(),
    ): ProductionCapabilityFreshness {
        val expiresAt = requireProductionProtocolState(session)
        return when {
            // Checked before expiry, and List equality depends on order, so the same profiles in a
            // different order still require a refresh.
            session.protocolState.interoperabilityProfiles != advertisedProfiles -> {
                ProductionCapabilityFreshness.RefreshRequired
            }
            // An expiry equal to now already counts as expired, because isBefore is false for
            // equal instants.
            !now.isBefore(expiresAt) -> ProductionCapabilityFreshness.RefreshRequired
            else -> ProductionCapabilityFreshness.Current
        }
    }

    private fun requireProductionProtocolState(session: DesktopSession): Instant {
        val protocolState = session.protocolState
        val profiles = protocolState.interoperabilityProfiles
        // Three stored lists are accepted: the current advertisement, the required baseline and
        // the codec-available advertisement.
        val compatibleProfiles = profiles == advertisedProfiles ||
            profiles == QaProtocolV3.REQUIRED_PROFILES ||
            profiles == migratableFormerVoiceProfiles
        // The server range must be exactly 2 to 3 and the selected protocol must be 3; a server
        // minimum of 3 also fails.
        require(
            protocolState.selectedProtocol == selectedProtocol &&
                protocolState.serverMinProtocol == 2 &&
                protocolState.serverMaxProtocol == selectedProtocol &&
                compatibleProfiles,
        ) {
            "Production Desktop protocol-3 baseline capabilities are incomplete or not activated"
        }
        return try {
            // A null expiry makes requireNotNull throw, and that error, like a parse failure, is
            // reported as a rejected session.
            Instant.parse(requireNotNull(protocolState.capabilityExpiresAt))
        } catch (_: Exception) {
            throw ProductionSessionRejectedException(
                "Stored Desktop capability expiry is invalid",
            )
        }
    }

    fun requireNetworkActivation() {
        if (ProductionNetworkConfig.API_NETWORK_ACTIVATION_ENABLED) return
        throw ProductionNetworkActivationBlockedException()
    }
}
