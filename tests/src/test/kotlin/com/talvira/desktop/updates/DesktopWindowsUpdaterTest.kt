/*
 * Drives the Windows updater end to end against a local stub server: check, offer, download,
 * verification and installer hand-off. The trust registry holds only the stub's signing key, and
 * the MSI inspector returns the release's own identity. Dispatch runs work inline, and the
 * launcher only records the path it is given. Each step finishes asynchronously, so the test polls
 * the state through await before calling the next method. The calls must come in the order check,
 * download, confirmInstall.
 */
package com.talvira.desktop.updates

import com.talvira.desktop.DesktopUpdaterUiState
import com.talvira.desktop.DesktopWindowsUpdater
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.WindowsMsiIdentity
import com.talvira.desktop.core.integration.WindowsUpdateTrustKey
import com.talvira.desktop.core.integration.WindowsUpdateTrustRegistry
import com.talvira.desktop.stubs.qa.QaStubServer
import com.talvira.desktop.stubs.qa.QaStubSigningKey
import com.talvira.desktop.stubs.qa.QaStubUpdaterRelease
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.fail
import org.junit.jupiter.api.io.TempDir

class DesktopWindowsUpdaterTest {
    @TempDir
    lateinit var dataRoot: Path

    @Test
    fun `test-signed update is checked, downloaded, verified and handed off`() {
        // A fresh key is made for each run; its id must match the trust key registered below.
        val key = QaStubSigningKey.generate("qa-test-updater")
        // 200,000 random bytes form the MSI payload, and the same count must reappear as the
        // offered size.
        val release = QaStubUpdaterRelease(key, Random.nextBytes(200_000), targetVersion = "1.1.0")
        var launched: Path? = null
        QaStubServer.start().use { server ->
            server.updater = release
            // The inspector ignores its input and reports the release's own version, product code
            // and upgrade code, so the identity comparison is made against the same release the
            // server serves.
            DesktopWindowsUpdater(
                config = IsolatedQaConfig.create(server.baseUrl),
                dataRoot = dataRoot,
                onState = {},
                trustRegistry = WindowsUpdateTrustRegistry(
                    listOf(WindowsUpdateTrustKey(key.keyId, key.publicKeyX509!!, 1, 999, revoked = false)),
                ),
                msiIdentityInspector = {
                    WindowsMsiIdentity(release.msiProductVersion, release.msiProductCode, release.msiUpgradeCode, "x64", 1401)
                },
                dispatch = { it() },
                installerLauncher = { launched = it },
            ).use { updater ->
                assertEquals(DesktopUpdaterUiState.Idle, updater.currentState())
                updater.checkForUpdate()
                // The offer carries the target version and the MSI byte size of 200,000.
                assertEquals(DesktopUpdaterUiState.Offered("1.1.0", 200_000), updater.await<DesktopUpdaterUiState.Offered>())
                updater.download()
                updater.await<DesktopUpdaterUiState.Ready>()
                updater.confirmInstall()
                // HandoffRecorded is reached after confirmInstall; the launcher callback has
                // stored the path checked below.
                assertEquals(DesktopUpdaterUiState.HandoffRecorded("1.1.0"), updater.await<DesktopUpdaterUiState.HandoffRecorded>())
            }
        }
        // A full byte comparison shows that the file handed to the launcher is the served MSI,
        // unchanged.
        assertContentEquals(release.msiBytes, Files.readAllBytes(launched!!))
    }

    /**
     * Polls every 20 ms for up to 20 seconds (20,000,000,000 ns) until the state is of type T. A
     * Failed state ends the wait at once with its details instead of waiting for the timeout.
     * Making T reified lets the is check test the generic type at run time.
     */
    private inline fun <reified T : DesktopUpdaterUiState> DesktopWindowsUpdater.await(): T {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (System.nanoTime() < deadline) {
            when (val state = currentState()) {
                is T -> return state
                is DesktopUpdaterUiState.Failed -> fail("Updater failed: $state")
                else -> Thread.sleep(20)
            }
        }
        // Reached only after the deadline; the message names the wanted type and shows the last
        // state seen.
        fail("Updater never reached ${T::class.simpleName}: ${currentState()}")
    }
}
