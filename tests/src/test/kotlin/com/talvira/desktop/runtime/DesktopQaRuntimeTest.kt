/*
 * Runs the runtime as the program builds it against an in-process stub server. The server starts
 * when the test instance is constructed and, together with every runtime created, is closed after
 * the test. runtime() opens a named data root, builds the runtime with a transition source that
 * never emits, records it and starts it. Asynchronous effects are awaited by polling through
 * eventually. Runtime calls that change UI-facing state are made on the Swing event thread through
 * invokeAndWait.
 */
package com.talvira.desktop.runtime

import com.talvira.desktop.DesktopCoalescedTaskGate
import com.talvira.desktop.DesktopConnectionPhase
import com.talvira.desktop.DesktopQaRuntime
import com.talvira.desktop.DesktopSettingsServices
import com.talvira.desktop.DesktopTransitionListener
import com.talvira.desktop.DesktopTransitionSource
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.DesktopRuntimeSelection
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.stubs.StandInDataProtector
import com.talvira.desktop.stubs.qa.QaStubServer
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.io.TempDir

/** The runtime as the program creates it, against the in-process stub server. */
class DesktopQaRuntimeTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Started per test instance, since JUnit creates a new instance for each test by default.
     */
    private val server = QaStubServer.start()
    private val config = IsolatedQaConfig.create(server.baseUrl)
    /**
     * Every runtime is recorded so stop closes it even if the test fails midway.
     */
    private val runtimes = mutableListOf<DesktopQaRuntime>()

    /**
     * Calling this again with the same name reopens the same directory, which is how the restart
     * and deletion tests see earlier data.
     */
    private fun root(name: String) = BoundDesktopDataRoot.openIsolatedQa(dir.resolve(name), config)

    private fun runtime(name: String) = DesktopQaRuntime(
        DesktopRuntimeSelection.isolatedQa(config),
        root(name),
        StandInDataProtector(dir.resolve("$name.key")),
        object : DesktopTransitionSource {
            // Never calls the listener; the returned handle does nothing on close.
            override fun start(listener: DesktopTransitionListener) = AutoCloseable {}
        },
    ).also { runtimes += it; it.start() }

    /**
     * Polls every 50 ms and fails after 15 seconds (15,000,000,000 ns), naming what was awaited.
     */
    private fun eventually(what: String, check: () -> Boolean) {
        val deadline = System.nanoTime() + 15_000_000_000
        while (!check()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    @AfterTest
    fun stop() {
        // Runtimes are closed before the server they talk to.
        runtimes.forEach { it.close() }
        server.close()
    }

    @Test
    fun registeredAccountStaysSignedInAfterARestart() {
        val first = runtime("alice")
        first.register("alice")
        eventually("the recovery code") { first.enrollment.recoveryCode != null }
        eventually("the connection") { first.connection.phase == DesktopConnectionPhase.Connected }
        val ownerId = first.ownerId
        // Copied to a list, because arrays compare by identity.
        val privateKey = first.session!!.usePrivateKey { it.toList() }
        // Closed before a second runtime opens the same directory.
        first.close()
        val restarted = runtime("alice")
        // The restarted runtime loads the saved session without registering again.
        eventually("the saved session") { restarted.ownerId != null }
        assertEquals(ownerId, restarted.ownerId)
        assertEquals(privateKey, restarted.session!!.usePrivateKey { it.toList() })
        // The saved device token still authenticates.
        eventually("the connection after the restart") { restarted.connection.phase == DesktopConnectionPhase.Connected }
    }

    @Test
    fun deletedAccountEndsTheSessionAndClearsLocalData() {
        val alice = runtime("alice")
        alice.register("alice")
        eventually("the recovery code") { alice.enrollment.recoveryCode != null }
        eventually("the connection") { alice.connection.phase == DesktopConnectionPhase.Connected }
        // Both files must exist first, so their absence later shows they were deleted.
        assertTrue(Files.exists(alice.paths.session) && Files.exists(alice.paths.v3ReadModelDatabase))
        // A second root opened on the same directory is passed to the settings services; the
        // recovery code comes from registration.
        SwingUtilities.invokeAndWait {
            DesktopSettingsServices(alice, root("alice"), config).deleteAccount("alice", alice.enrollment.recoveryCode!!)
        }
        // The session ends asynchronously, so the file checks come after waiting for it.
        eventually("the ended session") { alice.ownerId == null }
        assertFalse(Files.exists(alice.paths.session))
        assertFalse(Files.exists(alice.paths.v3ReadModelDatabase))
    }

    @Test
    fun sentTextReachesTheContactAndClearsTheDraft() {
        val alice = runtime("alice")
        val bob = runtime("bob")
        alice.register("alice")
        bob.register("bob")
        // Both accounts use the same server; sending waits until the sender knows the recipient as
        // a contact.
        eventually("bob as alice's contact") { alice.state.contacts.any { it.label == "bob" } }
        val bobId = bob.ownerId!!
        // The draft is set before sending, so clearing it afterwards is observable.
        SwingUtilities.invokeAndWait {
            alice.updateDraft(bobId, "Привет, Боб")
            alice.sendText(bobId, "Привет, Боб")
        }
        eventually("the message at bob") { bob.state.messages.any { it.text == "Привет, Боб" } }
        eventually("the cleared draft") { alice.drafts[bobId] == null }
    }

    @Test
    fun syncGateRunsOneTaskAtATimeAfterACancelledDispatch() {
        // Dispatched tasks are queued here and run only when runDispatched is called, so the test
        // controls their order.
        val dispatched = ArrayDeque<() -> Unit>()
        fun runDispatched() { while (dispatched.isNotEmpty()) dispatched.removeFirst()() }
        val gate = DesktopCoalescedTaskGate { dispatched += it }
        gate.request {}
        // The cancelled request's dispatch stays in the queue.
        gate.cancelPending()
        // The sync requested after a reset starts while the cancelled dispatch is still queued.
        gate.request {
            runDispatched()
            gate.request {}
            runDispatched()
        }
        runDispatched()
        // The cancelled task never runs. The outer and nested tasks each run once, and the nested
        // one never overlaps the outer, so the maximum active count is 1 and two tasks are
        // counted.
        assertEquals(1, gate.snapshot().maximumActiveCount)
        assertEquals(2L, gate.snapshot().executedTaskCount)
    }
}
