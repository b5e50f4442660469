/*
 * Checks, without any network, what the production channel refuses. It covers the stored-session
 * preflight and policy, capability expiry, the authentication headers, API and realtime URI
 * resolution, and response validation. Sessions come from session(), which varies the storage
 * binding, the capability expiry and the device token. Two bindings are compared: the production
 * one and one from an isolated QA channel.
 */
package com.talvira.desktop.production

import com.talvira.desktop.ProductionDesktopLocalPreflight
import com.talvira.desktop.ProductionDesktopLocalPreflightException
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.DesktopDataChannel
import com.talvira.desktop.core.integration.DesktopStorageBinding
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.ProductionAuthenticationMode
import com.talvira.desktop.core.integration.ProductionCapabilityRefreshRequiredException
import com.talvira.desktop.core.integration.ProductionDesktopDataChannel
import com.talvira.desktop.core.integration.ProductionHttpTransport
import com.talvira.desktop.core.integration.ProductionNetworkConfig
import com.talvira.desktop.core.integration.ProductionNetworkConfigurationException
import com.talvira.desktop.core.integration.ProductionProtocolV3Policy
import com.talvira.desktop.core.integration.ProductionResponseEvidence
import com.talvira.desktop.core.integration.ProductionResponseValidator
import com.talvira.desktop.core.integration.ProductionSessionRejectedException
import com.talvira.desktop.core.integration.ProductionStoredSessionDecision
import com.talvira.desktop.core.integration.ProductionStoredSessionMetadata
import com.talvira.desktop.core.integration.ProductionStoredSessionPolicy
import com.talvira.desktop.core.integration.ProductionStoredSessionRejection
import com.talvira.desktop.core.integration.ProductionTransportRejectedException
import com.talvira.desktop.core.storage.DesktopProtocolState
import com.talvira.desktop.core.storage.DesktopSession
import com.talvira.desktop.core.storage.DpapiSessionStore
import com.talvira.desktop.stubs.StandInDataProtector
import java.net.URI
import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** J31: what the production channel refuses before or after a request, without a network. */
class ProductionPolicyTest {
    @TempDir
    lateinit var dir: Path

    private val production = ProductionDesktopDataChannel.storageBinding
    /**
     * A binding from an isolated QA channel on a loopback address, used only as a binding that
     * differs from production.
     */
    private val qa = DesktopDataChannel.isolatedQa(IsolatedQaConfig.create("http://127.0.0.1:8080")).storageBinding

    /**
     * Ids and keys are fixed. expiresAt, written as ISO instant text, is the last protocol-state
     * argument and defaults to one hour ahead, so only callers that pass a past instant get an
     * expired capability.
     */
    private fun session(
        binding: DesktopStorageBinding?,
        expiresAt: Instant = Instant.now().plusSeconds(3600),
        token: String = "device-token",
    ) = DesktopSession(
        ownerId = "owner-1",
        nickname = "Анна",
        deviceId = "device-1",
        deviceToken = token.toByteArray(),
        privateKey = byteArrayOf(1),
        publicKey = byteArrayOf(2),
        protocolState = DesktopProtocolState(
            3, 2, 3, 1, "a".repeat(64), 1, ProductionProtocolV3Policy.advertisedProfiles, expiresAt.toString(),
        ),
        storageBinding = binding,
    )

    @Test
    fun `stored session from another channel is refused by the preflight and the policy`() {
        // The session is saved at the production root's session path, where the preflight looks.
        val root = BoundDesktopDataRoot.openProduction(dir)
        val protector = StandInDataProtector(dir.resolve("key"))
        // A production session whose capability document expired still loads, flagged for refresh.
        DpapiSessionStore(root.paths.session, protector, production)
            .save(session(production, expiresAt = Instant.now().minusSeconds(1)))
        // The expired session still loads, and the preflight reports it as present and in need of
        // a capability refresh.
        val loaded = ProductionDesktopLocalPreflight.run(dir, protector).core
        assertTrue(loaded.storedProtocol3SessionPresent && loaded.capabilityRefreshRequired)

        // A QA channel's session in the production slot (copied over) stops the start.
        DpapiSessionStore(root.paths.session, protector, qa).save(session(qa))
        // The QA-bound session overwrote the same file; the preflight wraps the refusal, and the
        // cause carries the message checked next.
        val refused = assertFailsWith<ProductionDesktopLocalPreflightException> {
            ProductionDesktopLocalPreflight.run(dir, protector)
        }
        assertEquals("Desktop session belongs to another network channel", refused.cause?.message)
        // The policy refuses the same session directly, without the preflight.
        assertFailsWith<ProductionSessionRejectedException> { ProductionProtocolV3Policy.requireStoredSession(session(qa)) }
    }

    @Test
    fun `stored session and capability policy rejections`() {
        // Evaluates only a protocol number and a binding.
        fun decide(protocol: Int?, binding: DesktopStorageBinding?) =
            ProductionStoredSessionPolicy.evaluate(ProductionStoredSessionMetadata(protocol, binding))
        fun rejected(reason: ProductionStoredSessionRejection) = ProductionStoredSessionDecision.Rejected(reason)
        // Only protocol 3 with the production binding is accepted. A missing binding, protocol 2
        // and a QA binding each map to their own reason.
        assertEquals(ProductionStoredSessionDecision.Accepted, decide(3, production))
        assertEquals(rejected(ProductionStoredSessionRejection.MissingStorageBinding), decide(3, null))
        assertEquals(rejected(ProductionStoredSessionRejection.Protocol3Required), decide(2, production))
        assertEquals(rejected(ProductionStoredSessionRejection.StorageBindingMismatch), decide(3, qa))

        val api = URI("https://service.example/v1/sync/v3/delta")
        val capabilities = URI("https://service.example/v1/devices/current/capabilities")
        val expired = session(production, expiresAt = Instant.now().minusSeconds(1))
        // An expired capability on an ordinary API endpoint requires a refresh before the request.
        assertFailsWith<ProductionCapabilityRefreshRequiredException> {
            ProductionHttpTransport.authenticatedPolicyEvidenceForTest(api, expired)
        }
        // An expired capability may only ask for a refresh, and only on the capability endpoint.
        ProductionHttpTransport.authenticatedPolicyEvidenceForTest(capabilities, expired, ProductionAuthenticationMode.CapabilityRefresh)
        // Refresh mode is refused on any endpoint other than the capability one.
        assertFailsWith<ProductionTransportRejectedException> {
            ProductionHttpTransport.authenticatedPolicyEvidenceForTest(api, expired, ProductionAuthenticationMode.CapabilityRefresh)
        }
        // A token containing a space is refused by the transport; it is the only difference from
        // the valid session.
        assertFailsWith<ProductionTransportRejectedException> {
            ProductionHttpTransport.authenticatedPolicyEvidenceForTest(api, session(production, token = "bad token"))
        }
        // A valid session yields exactly these four headers, and since lists are compared, in this
        // order.
        val headers = ProductionHttpTransport.authenticatedPolicyEvidenceForTest(api, session(production)).headers
        assertEquals(listOf("Authorization", "X-Klavsuts-Protocol", "X-Klavsuts-Capability-Revision", "X-Klavsuts-Capability-Digest"), headers.keys.toList())
    }

    @Test
    fun `transport policy rejects foreign authorities, ambiguous paths, redirects and weak TLS`() {
        // A relative v1 path resolves against the fixed base.
        assertEquals(URI("https://service.example/v1/chat/messages"), ProductionNetworkConfig.resolveApiPath("/v1/chat/messages"))
        // Refused: a scheme-relative authority, a non-v1 prefix, a percent-encoded dot segment in
        // mixed case, a plain dot segment and an absolute URI.
        listOf("//evil.example/v1", "/v2/sync", "/v1/%2E%2e/admin", "/v1/./x", "https://service.example/v1").forEach { path ->
            assertFailsWith<ProductionNetworkConfigurationException>(path) { ProductionNetworkConfig.resolveApiPath(path) }
        }
        // An explicit :443, plain http and user info are all refused, so the match is exact and
        // not only equivalent.
        listOf("https://service.example:443/v1", "http://service.example/v1", "https://user@service.example/v1").forEach { uri ->
            assertFailsWith<ProductionNetworkConfigurationException>(uri) { ProductionNetworkConfig.requireExactApiUri(URI(uri)) }
        }
        // A non-default port on the realtime URI is refused as well.
        assertFailsWith<ProductionNetworkConfigurationException> {
            ProductionNetworkConfig.requireExactRealtimeUri(URI("wss://service.example:8443/v1/realtime"))
        }

        val target = URI("https://service.example/v1/sync/v3/delta")
        // Requested and final URI are the same, with status 200, an SSL session present and TLS
        // 1.3.
        val good = ProductionResponseEvidence(target, target, 200, sslSessionPresent = true, tlsProtocol = "TLSv1.3")
        ProductionResponseValidator.requireAccepted(good)
        // Each copy changes one field: a redirect status, a different final URI, no SSL session,
        // or TLS 1.1. Each change alone must be rejected.
        listOf(
            good.copy(statusCode = 302),
            good.copy(finalUri = URI("https://service.example/v1/other")),
            good.copy(sslSessionPresent = false),
            good.copy(tlsProtocol = "TLSv1.1"),
        ).forEach { evidence ->
            assertFailsWith<ProductionTransportRejectedException>(evidence.toString()) {
                ProductionResponseValidator.requireAccepted(evidence)
            }
        }
    }
}
