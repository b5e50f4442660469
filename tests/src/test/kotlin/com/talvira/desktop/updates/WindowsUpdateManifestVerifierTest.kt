/*
 * Checks each rejection rule of the updater manifest verifier, using a stub release whose manifest
 * and target sequences can be varied. wrapper signs a manifest for a fixed artifact URL. verifier
 * builds a registry with one trusted key, a state store seeded with an installed sequence and a
 * watermark, and a clock. Each test changes one input from the defaults: the signer, the
 * watermark, the clock or the installed sequence.
 */
package com.talvira.desktop.updates

import com.talvira.desktop.core.integration.WindowsUpdateManifestVerifier
import com.talvira.desktop.core.integration.WindowsUpdateTrustKey
import com.talvira.desktop.core.integration.WindowsUpdateTrustRegistry
import com.talvira.desktop.core.integration.WindowsUpdateTrustedOlderReleaseException
import com.talvira.desktop.core.integration.WindowsUpdaterState
import com.talvira.desktop.core.integration.WindowsUpdaterStateStore
import com.talvira.desktop.stubs.qa.QaStubSigningKey
import com.talvira.desktop.stubs.qa.QaStubUpdaterRelease
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

/** The verifier's rules: signature, sequence watermark, expiry, older release. */
class WindowsUpdateManifestVerifierTest {
    @TempDir
    lateinit var dir: Path

    private val key = QaStubSigningKey.generate("qa-test-updater")
    private val url = "http://127.0.0.1:9/v1/qa/windows-updater/artifacts/TalviRa-1.1.0-x64.msi"

    /**
     * The defaults are manifest sequence 3, target release sequence 2 and 16 zero bytes as the
     * artifact, measured against the default verifier's installed sequence 1 and watermark 0.
     */
    private fun wrapper(signer: QaStubSigningKey = key, manifestSequence: Long = 3, targetReleaseSequence: Long = 2) =
        QaStubUpdaterRelease(signer, ByteArray(16), manifestSequence, targetReleaseSequence, "1.1.0").wrapper(url)

    /**
     * The state store starts from the given installed sequence, version 1.0.0 and the watermark;
     * installed fills both the first and the last state field.
     */
    private fun verifier(installed: Long = 1, watermark: Long = 0, clock: Clock = Clock.systemUTC()) =
        WindowsUpdateManifestVerifier(
            WindowsUpdateTrustRegistry(listOf(WindowsUpdateTrustKey(key.keyId, key.publicKeyX509!!, 1, 999, revoked = false))),
            WindowsUpdaterStateStore(dir.resolve("state.v1.json"), WindowsUpdaterState(installed, "1.0.0", watermark, installed)),
            clock,
        )

    @Test
    fun `signature by another key under the trusted id is rejected`() {
        val error = assertFailsWith<IllegalArgumentException> {
            // The new key reuses the trusted key id, so the lookup by id succeeds and only the
            // signature check can reject the manifest.
            verifier().verifyAcceptAndOffer(wrapper(signer = QaStubSigningKey.generate(key.keyId)))
        }
        assertEquals("Updater manifest signature is invalid", error.message)
    }

    @Test
    fun `sequence below the watermark is rejected`() {
        // With the watermark at 5, manifest sequence 3 lies below it and is treated as a replay or
        // downgrade.
        val error = assertFailsWith<IllegalArgumentException> { verifier(watermark = 5).verifyAcceptAndOffer(wrapper()) }
        assertEquals("Manifest replay or downgrade rejected", error.message)
    }

    @Test
    fun `expired manifest is rejected`() {
        // The clock runs 31 days ahead of system time, which is past the expiry of the default
        // manifest.
        val later = Clock.offset(Clock.systemUTC(), Duration.ofDays(31))
        val error = assertFailsWith<IllegalArgumentException> { verifier(clock = later).verifyAcceptAndOffer(wrapper()) }
        assertEquals("Updater manifest has expired", error.message)
    }

    @Test
    fun `release older than the installed one is trusted but not offered`() {
        assertFailsWith<WindowsUpdateTrustedOlderReleaseException> {
            // Installed sequence 5 against target 4 is reported by its own exception type rather
            // than by IllegalArgumentException, so callers can tell an older trusted release from
            // an invalid manifest.
            verifier(installed = 5).verifyAcceptAndOffer(wrapper(targetReleaseSequence = 4))
        }
    }
}
