/*
 * Tests installing a dictation model from a signed catalog served by the local stub server. The
 * store asks the HTTP package source for the package, and the source verifies the catalog against
 * a single trust key and downloads the artifact through a transport. The store then unpacks the
 * package under its models root. One test compares a matching key with a key that reuses the id
 * but has different key material. The other wraps the real transport to cut the first artifact
 * response and checks that the install still completes. retryDelay is a no-op, so retries do not
 * wait.
 */
package com.talvira.desktop.voice

import com.talvira.desktop.DesktopDictationModelCatalogVerifier
import com.talvira.desktop.DesktopDictationModelHttpRequest
import com.talvira.desktop.DesktopDictationModelHttpResponse
import com.talvira.desktop.DesktopDictationModelHttpTransport
import com.talvira.desktop.DesktopDictationModelLanguage
import com.talvira.desktop.DesktopDictationModelPhase
import com.talvira.desktop.DesktopDictationModelStorage
import com.talvira.desktop.DesktopDictationModelStore
import com.talvira.desktop.DesktopDictationModelTrustKey
import com.talvira.desktop.HttpDesktopDictationModelPackageSource
import com.talvira.desktop.JdkDesktopDictationModelHttpTransport
import com.talvira.desktop.isCompleteVoskModel
import com.talvira.desktop.stubs.qa.QaStubDictationCatalog
import com.talvira.desktop.stubs.qa.QaStubServer
import com.talvira.desktop.stubs.qa.QaStubSigningKey
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

// Only the download, verification and unpacking run here; the Vosk native library is never loaded.
class DesktopDictationModelInstallTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a signed model installs as a complete Vosk layout and a foreign signature is refused`() {
        // Port 0 asks the operating system for a free port, so the base URL has to be read back
        // from the server.
        QaStubServer.start(port = 0).use { server ->
            val key = QaStubSigningKey.generate("qa-dictation-test-1")
            server.dictation = QaStubDictationCatalog(key)
            // Each call builds a separate store under its own models directory that trusts only
            // the given key. The bundled root is never filled, so any model must come from the
            // download.
            fun store(models: String, trusted: QaStubSigningKey) = DesktopDictationModelStore(
                modelsRoot = dir.resolve(models),
                source = HttpDesktopDictationModelPackageSource(
                    URI.create("${server.baseUrl}/"),
                    DesktopDictationModelCatalogVerifier(DesktopDictationModelTrustKey(trusted.keyId, trusted.publicKeyX509!!)),
                    retryDelay = {},
                ),
                bundledModelRoot = dir.resolve("bundled"),
            )

            val installing = store("models", key)
            val installed = installing.install(DesktopDictationModelLanguage.Russian)
            assertEquals(DesktopDictationModelStorage.Installed, installed.storage)
            assertEquals(DesktopDictationModelPhase.Idle, installed.phase)
            // Storage Installed, phase Idle and a complete Vosk layout on disk together show that
            // the install finished.
            assertTrue(installing.modelDirectory(DesktopDictationModelLanguage.Russian).isCompleteVoskModel())

            // Same key id but a different key pair, so the catalog signature cannot verify.
            val refusing = store("other-models", QaStubSigningKey.generate(key.keyId))
            val refused = refusing.install(DesktopDictationModelLanguage.Russian)
            assertEquals(DesktopDictationModelPhase.Failed, refused.phase)
            assertEquals(DesktopDictationModelStorage.Missing, refused.storage)
            // A refused install leaves no model directory, so nothing half-unpacked is reported as
            // usable.
            assertNull(refusing.modelDirectory(DesktopDictationModelLanguage.Russian))
        }
    }

    @Test
    fun `a download cut before its first byte is retried from the start`() {
        QaStubServer.start(port = 0).use { server ->
            val key = QaStubSigningKey.generate("qa-dictation-test-2")
            server.dictation = QaStubDictationCatalog(key)
            val network = JdkDesktopDictationModelHttpTransport()
            // Set once the first non-manifest response has been broken, and it stays true for all
            // later requests.
            var cut = false
            // The first artifact response breaks off before its body, as a dropped connection does.
            val transport = object : DesktopDictationModelHttpTransport {
                override fun execute(request: DesktopDictationModelHttpRequest): DesktopDictationModelHttpResponse {
                    val response = network.execute(request)
                    // Manifest requests, and every request after the first cut, pass through
                    // unchanged.
                    if (cut || request.uri.path.endsWith("/manifest")) return response
                    cut = true
                    // Delegation keeps the rest of the real response; only the body is replaced,
                    // by a stream that fails on its first read.
                    return object : DesktopDictationModelHttpResponse by response {
                        override val body: InputStream = object : InputStream() {
                            override fun read(): Int = throw IOException("connection reset")
                        }
                    }
                }
            }
            val store = DesktopDictationModelStore(
                modelsRoot = dir.resolve("models"),
                source = HttpDesktopDictationModelPackageSource(
                    URI.create("${server.baseUrl}/"),
                    DesktopDictationModelCatalogVerifier(DesktopDictationModelTrustKey(key.keyId, key.publicKeyX509!!)),
                    transport = transport,
                    retryDelay = {},
                ),
                bundledModelRoot = dir.resolve("bundled"),
            )
            // Reaching Installed after a cut first response means the source retried the download
            // and ran it from the start.
            assertEquals(DesktopDictationModelStorage.Installed, store.install(DesktopDictationModelLanguage.Russian).storage)
            // Confirms that the cut actually happened, so the install above did not come from an
            // untouched download.
            assertTrue(cut)
        }
    }
}
