/*
 * Checks that realtime connections deliver revision pushes and typing signals between two fixture
 * accounts. Each test gets its own fixture in a temporary directory and opens supervisors through
 * connect, which starts each one and waits until it is connected. Supervisors are closed by use
 * before the fixture is closed after the test. Pushed revisions go into a CopyOnWriteArrayList, so
 * the callback can add to it while the test thread polls it.
 */
package com.talvira.desktop.core

import com.talvira.desktop.core.integration.QaRealtimeSupervisor
import com.talvira.desktop.core.integration.QaTypingCoordinator
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Realtime pushes and the typing relay between two connected accounts. */
class QaRealtimeTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Lazy, so the fixture is built only after JUnit has injected dir; a plain initializer would
     * run during construction and read the uninitialised lateinit.
     */
    private val f by lazy { QaCoreFixture(dir) }

    @AfterTest
    fun close() = f.close()

    /**
     * Foreground is always reported as true; with no typing coordinator, incoming typing activity
     * is dropped. It returns only once isConnected holds, so anything sent afterwards cannot reach
     * a connection that is not yet open.
     */
    private fun connect(account: QaTestAccount, onRevision: (Long) -> Unit = {}, typing: QaTypingCoordinator? = null) =
        QaRealtimeSupervisor(
            account.api,
            account.session,
            foreground = { true },
            onRevision = onRevision,
            onTypingActivity = { typing?.onIncoming(it) },
        ).also {
            it.start()
            eventually(it::isConnected)
        }

    @Test
    fun `J14 realtime sync push leads the recipient to the new message`() {
        f.alice.repository.fullSync()
        val pushed = CopyOnWriteArrayList<Long>()
        connect(f.bob, onRevision = { pushed += it }).use {
            f.alice.repository.enqueueText(f.bob.ownerId, "Ты здесь?")
            f.alice.repository.drainOutbox()
            eventually { pushed.isNotEmpty() }
        }
        // The delta sync runs after the supervisor is closed; its revision must be at least the
        // highest pushed one, so no push announced a revision that sync cannot deliver.
        val state = f.bob.repository.deltaSync()
        assertEquals("Ты здесь?", state.messages.single().text)
        assertTrue(state.revision >= pushed.max())
    }

    @Test
    fun `J16 typing start and stop are relayed to the recipient`() {
        val bobTyping = QaTypingCoordinator()
        connect(f.alice).use { alice ->
            connect(f.bob, typing = bobTyping).use {
                val aliceTyping = QaTypingCoordinator()
                // Visible content on an eligible draft yields the start commands, and sendTyping
                // must accept each one.
                aliceTyping.onDraftEdited(f.bob.ownerId, hasVisibleContent = true, eligible = true)
                    .commands.forEach { assertTrue(alice.sendTyping(it)) }
                eventually { bobTyping.presentation().activeOwnerIds == setOf(f.alice.ownerId) }

                // Stopping yields the stop commands; the recipient's active set must then become
                // empty.
                aliceTyping.stopOutgoing().commands.forEach { assertTrue(alice.sendTyping(it)) }
                eventually { bobTyping.presentation().activeOwnerIds.isEmpty() }
            }
        }
    }
}
