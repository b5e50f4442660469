package com.talvira.desktop.storage

import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.storage.DesktopProtocolState
import com.talvira.desktop.core.storage.DesktopSession
import com.talvira.desktop.core.storage.DpapiSessionStore
import com.talvira.desktop.core.storage.SessionStorageException
import com.talvira.desktop.stubs.StandInDataProtector
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class DesktopSessionStoreTest {
    @TempDir
    lateinit var dir: Path

    private fun session(root: BoundDesktopDataRoot) = DesktopSession(
        ownerId = "owner-1",
        nickname = "Анна",
        deviceId = "device-1",
        deviceToken = "token".toByteArray(),
        privateKey = byteArrayOf(1, 2, 3),
        publicKey = byteArrayOf(4, 5, 6),
        protocolState = DesktopProtocolState.legacyV2(),
        storageBinding = root.storageBinding,
    )

    @Test
    fun `bound session survives a protected save and load`() {
        val root = BoundDesktopDataRoot.openIsolatedQa(dir, IsolatedQaConfig.create("http://127.0.0.1:8080"))
        val protector = StandInDataProtector(dir.resolve("key"))
        DpapiSessionStore(root.paths.session, protector, root.storageBinding).save(session(root))

        DpapiSessionStore(root.paths.session, protector, root.storageBinding).load()!!.use { loaded ->
            assertEquals("owner-1", loaded.ownerId)
            assertEquals(root.storageBinding, loaded.storageBinding)
            assertContentEquals("token".toByteArray(), loaded.useDeviceToken { it.copyOf() })
            assertContentEquals(byteArrayOf(1, 2, 3), loaded.usePrivateKey { it.copyOf() })
        }
    }

    @Test
    fun `session of another channel is refused`() {
        val qa = BoundDesktopDataRoot.openIsolatedQa(dir, IsolatedQaConfig.create("http://127.0.0.1:8080"))
        val other = BoundDesktopDataRoot.openIsolatedQa(dir, IsolatedQaConfig.create("http://127.0.0.1:9090"))
        val protector = StandInDataProtector(dir.resolve("key"))
        DpapiSessionStore(qa.paths.session, protector, qa.storageBinding).save(session(qa))

        val error = assertFailsWith<SessionStorageException> {
            DpapiSessionStore(qa.paths.session, protector, other.storageBinding).load()
        }
        assertEquals("Desktop session belongs to another network channel", error.message)
    }
}
