/*
 * Registers two accounts over the production channel, sends a message and receives it through the
 * stub server's TLS listener. The test changes only JVM-wide state: a default SSLContext that
 * trusts the stub's generated truststore, and the https proxy properties that send requests
 * through a CONNECT tunnel. A finally block restores all three settings. Each Account wires
 * durable outboxes, a read model and a media cache under its own directory. The test passes only
 * if the recipient's realtime connection sees a revision push and a later full sync yields exactly
 * one authenticated message.
 */
package com.talvira.desktop.production

import com.talvira.desktop.core.eventually
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.BoundedMediaCache
import com.talvira.desktop.core.integration.DurableQaChatMutationOutbox
import com.talvira.desktop.core.integration.DurableQaMediaOutbox
import com.talvira.desktop.core.integration.DurableQaOutbox
import com.talvira.desktop.core.integration.DurableQaReceiptOutbox
import com.talvira.desktop.core.integration.DurableQaSignalOutbox
import com.talvira.desktop.core.integration.DurableQaV3ReadModel
import com.talvira.desktop.core.integration.ProductionDesktopDataChannel
import com.talvira.desktop.core.integration.QaApiClient
import com.talvira.desktop.core.integration.QaChatRepository
import com.talvira.desktop.core.integration.QaRealtimeSupervisor
import com.talvira.desktop.stubs.StandInDataProtector
import com.talvira.desktop.stubs.qa.QaStubConnectTunnel
import com.talvira.desktop.stubs.qa.QaStubServer
import com.talvira.desktop.stubs.qa.QaStubTls
import com.talvira.desktop.stubs.qa.QaStubTlsFiles
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * J31: the immutable production channel (https://service.example/, protocol 3) against the stub's
 * TLS listener. The code takes no host or port setting, so only JVM settings point it here: the
 * default SSLContext trusts the stub's certificate, and the default proxy selector (https.proxyHost)
 * sends service.example:443 through a CONNECT tunnel to the TLS port (the hosts file and port 443
 * of a manual run are not available inside a test JVM).
 */
class ProductionChannelTest {
    @TempDir
    lateinit var dir: Path

    /** An account registered over the production channel, wired as the runtime wires it. */
    private class Account(dir: Path, nickname: String) : AutoCloseable {
        /**
         * The production data root supplies every store's file path and the storage binding they
         * all share.
         */
        val root: BoundDesktopDataRoot = BoundDesktopDataRoot.openProduction(dir)
        val api = QaApiClient.production()
        /**
         * The registration result is closed at once, and only its session is kept.
         */
        val session = api.registerV3(nickname).let { it.close(); it.session }
        /**
         * Owned by the account and released in close.
         */
        private val cache = BoundedMediaCache(root.paths.mediaCacheDirectory)
        /**
         * Every durable store gets the root's single storage binding, so all of them are bound to
         * the same channel as the session.
         */
        val repository = root.storageBinding.let { binding ->
            QaChatRepository(
                session = session,
                api = api,
                outbox = DurableQaOutbox(root.paths.textOutbox, storageBinding = binding),
                receiptOutbox = DurableQaReceiptOutbox(root.paths.receiptOutbox, storageBinding = binding),
                signalOutbox = DurableQaSignalOutbox(root.paths.signalOutbox, storageBinding = binding),
                mediaOutbox = DurableQaMediaOutbox(root.paths.mediaOutbox, storageBinding = binding),
                mediaCache = cache,
                v3ReadModel = DurableQaV3ReadModel(root.paths.v3ReadModelDatabase, StandInDataProtector(dir.resolve("key")), binding),
                chatMutationOutbox = DurableQaChatMutationOutbox(root.paths.chatMutationOutbox, storageBinding = binding),
            )
        }

        /**
         * Only the media cache is closed here.
         */
        override fun close() = cache.close()
    }

    /**
     * Loads the PKCS12 truststore with the files' password and builds trust managers using the
     * platform's default algorithm. The TLS context gets no key managers and the default random
     * source, so no client certificate is offered.
     */
    private fun trusting(files: QaStubTlsFiles): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply {
            Files.newInputStream(files.truststore).use { load(it, files.password.toCharArray()) }
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    @Test
    fun `J31 production channel registers, sends and receives a message through the TLS stand-in`() {
        // Creates the server keystore and the matching truststore in the temporary directory, both
        // protected by the same password.
        val files = QaStubTlsFiles.create(dir.resolve("tls"), "changeit")
        // Kept so the finally block can restore it for the rest of the JVM.
        val previous = SSLContext.getDefault()
        // Before the first production request: the shared production client copies the default once.
        SSLContext.setDefault(trusting(files))
        // Port 0 lets the listener pick a free port, which is read back through tlsPort.
        QaStubServer.start(tls = QaStubTls(0, files.serverKeystore, files.password)).use { server ->
            QaStubConnectTunnel(server.tlsPort!!).use { tunnel ->
                System.setProperty("https.proxyHost", "127.0.0.1")
                // These are JVM-wide system properties, which the default proxy selector reads for
                // https requests.
                System.setProperty("https.proxyPort", tunnel.port.toString())
                try {
                    Account(dir.resolve("alice"), "alice").use { alice ->
                        Account(dir.resolve("bob"), "bob").use { bob ->
                            assertEquals(ProductionDesktopDataChannel.storageBinding, alice.session.storageBinding)
                            alice.repository.fullSync()
                            val pushed = CopyOnWriteArrayList<Long>()
                            // Only the recipient listens in realtime; each pushed revision is
                            // collected.
                            QaRealtimeSupervisor(bob.api, bob.session, foreground = { true }, onRevision = { pushed += it })
                                .use { realtime ->
                                    realtime.start()
                                    // Waiting for the connection before sending keeps the push
                                    // from being missed.
                                    eventually(realtime::isConnected)
                                    alice.repository.enqueueText(bob.session.ownerId, "Привет по TLS")
                                    alice.repository.drainOutbox()
                                    eventually { pushed.isNotEmpty() }
                                }
                            // single fails unless the full sync returns exactly one message.
                            val received = bob.repository.fullSync().messages.single()
                            assertEquals("Привет по TLS", received.text)
                            // The message must have come through authenticated decryption.
                            assertTrue(received.authenticatedDecryption)
                        }
                    }
                } finally {
                    // This runs even when an assertion fails, so later tests in the same JVM are
                    // neither proxied nor trusting the stub's certificate.
                    System.clearProperty("https.proxyHost")
                    System.clearProperty("https.proxyPort")
                    SSLContext.setDefault(previous)
                }
            }
        }
    }
}
