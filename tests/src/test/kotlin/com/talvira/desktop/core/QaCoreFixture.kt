/*
 * Starts one stub server and registers two protocol-3 accounts on it, each with its own bound data
 * root, durable outboxes, read model and chat repository built over files in its own directory.
 * Tests reach each account's API, session and repository, and can rebuild the durable parts from
 * disk to stand in for a restart. Closing shuts both accounts' media caches before the server.
 * eventually polls a condition for realtime results that arrive on other threads.
 */
package com.talvira.desktop.core

import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.BoundedMediaCache
import com.talvira.desktop.core.integration.DurableQaChatMutationOutbox
import com.talvira.desktop.core.integration.DurableQaMediaOutbox
import com.talvira.desktop.core.integration.DurableQaOutbox
import com.talvira.desktop.core.integration.DurableQaReceiptOutbox
import com.talvira.desktop.core.integration.DurableQaSignalOutbox
import com.talvira.desktop.core.integration.DurableQaV3ReadModel
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.QaApiClient
import com.talvira.desktop.core.integration.QaChatRepository
import com.talvira.desktop.core.storage.DesktopSession
import com.talvira.desktop.stubs.StandInDataProtector
import com.talvira.desktop.stubs.qa.QaStubServer
import java.nio.file.Path
import kotlin.test.fail

/** One stub server with two protocol-3 accounts, each with its own bound data root under [dir]. */
internal class QaCoreFixture(dir: Path) : AutoCloseable {
    /**
     * The server starts as the fixture is built, and both accounts share the config made from its
     * base URL.
     */
    val server: QaStubServer = QaStubServer.start()
    val config: IsolatedQaConfig = IsolatedQaConfig.create(server.baseUrl)
    val alice = QaTestAccount(this, dir.resolve("alice"), "alice")
    val bob = QaTestAccount(this, dir.resolve("bob"), "bob")

    /**
     * Accounts close before the server they were talking to.
     */
    override fun close() {
        alice.close()
        bob.close()
        server.close()
    }
}

/** A registered account wired the way the runtime wires it: bound outboxes, read model, repository. */
internal class QaTestAccount(fixture: QaCoreFixture, dir: Path, nickname: String) : AutoCloseable {
    /**
     * Each account's data root lives under its own subdirectory, so the two never share files.
     */
    val root: BoundDesktopDataRoot = BoundDesktopDataRoot.openIsolatedQa(dir, fixture.config)
    /**
     * The API client is bound to the root's storage binding for enrollment, so registered sessions
     * carry that binding.
     */
    val api = QaApiClient(fixture.config, isolatedQaEnrollmentBinding = root.storageBinding)
    /**
     * The key file sits in the account's directory and is used by the read model built in reopen.
     */
    private val protector = StandInDataProtector(dir.resolve("dpapi.key"))
    /**
     * The registration result is closed at once and only its session is kept; it is a var because
     * session refreshes replace it.
     */
    var session: DesktopSession = api.registerV3(nickname).let { registered ->
        registered.close()
        registered.session
    }
    /**
     * Read from the current session each time, so it follows refreshes.
     */
    val ownerId: String get() = session.ownerId
    val refreshedSessions = mutableListOf<DesktopSession>()
    /**
     * Set by reopen, which runs from init, so they are filled before any test uses them.
     */
    lateinit var outbox: DurableQaOutbox
    lateinit var repository: QaChatRepository
    private lateinit var mediaCache: BoundedMediaCache

    init {
        reopen()
    }

    /** Builds the durable parts and the repository again from the files, as a restart does. */
    fun reopen() {
        val paths = root.paths
        val binding = root.storageBinding
        outbox = DurableQaOutbox(paths.textOutbox, storageBinding = binding)
        mediaCache = BoundedMediaCache(paths.mediaCacheDirectory)
        repository = QaChatRepository(
            session = session,
            api = api,
            outbox = outbox,
            receiptOutbox = DurableQaReceiptOutbox(paths.receiptOutbox, storageBinding = binding),
            signalOutbox = DurableQaSignalOutbox(paths.signalOutbox, storageBinding = binding),
            mediaOutbox = DurableQaMediaOutbox(paths.mediaOutbox, storageBinding = binding),
            mediaCache = mediaCache,
            v3ReadModel = DurableQaV3ReadModel(paths.v3ReadModelDatabase, protector, binding),
            onSessionRefreshed = { refreshed ->
                refreshedSessions += refreshed
                session = refreshed
            },
            chatMutationOutbox = DurableQaChatMutationOutbox(paths.chatMutationOutbox, storageBinding = binding),
        )
    }

    /**
     * Only the media cache is closed here.
     */
    override fun close() {
        mediaCache.close()
    }
}

/** Polls [condition] for up to five seconds (realtime frames arrive on other threads). */
internal fun eventually(condition: () -> Boolean) {
    // 5 000 000 000 ns is five seconds.
    val deadline = System.nanoTime() + 5_000_000_000L
    while (!condition()) {
        // Fails the test once the deadline has passed while the condition is still false.
        if (System.nanoTime() > deadline) fail("condition not reached within 5 s")
        // Waits 20 ms between checks, so there are about 250 checks before the deadline.
        Thread.sleep(20)
    }
}
