package com.talvira.desktop.voice

import com.talvira.desktop.DesktopDictationModelCatalogVerifier
import com.talvira.desktop.DesktopDictationModelLanguage
import com.talvira.desktop.DesktopDictationModelPhase
import com.talvira.desktop.DesktopDictationModelStorage
import com.talvira.desktop.DesktopDictationModelStore
import com.talvira.desktop.DesktopDictationModelTrustKey
import com.talvira.desktop.HttpDesktopDictationModelPackageSource
import com.talvira.desktop.isCompleteVoskModel
import com.talvira.desktop.stubs.qa.QaStubDictationCatalog
import com.talvira.desktop.stubs.qa.QaStubServer
import com.talvira.desktop.stubs.qa.QaStubSigningKey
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
        QaStubServer.start(port = 0).use { server ->
            val key = QaStubSigningKey.generate("qa-dictation-test-1")
            server.dictation = QaStubDictationCatalog(key)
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
            assertTrue(installing.modelDirectory(DesktopDictationModelLanguage.Russian).isCompleteVoskModel())

            val refusing = store("other-models", QaStubSigningKey.generate(key.keyId))
            val refused = refusing.install(DesktopDictationModelLanguage.Russian)
            assertEquals(DesktopDictationModelPhase.Failed, refused.phase)
            assertEquals(DesktopDictationModelStorage.Missing, refused.storage)
            assertNull(refusing.modelDirectory(DesktopDictationModelLanguage.Russian))
        }
    }
}
