package com.talvira.desktop.core

import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.io.TempDir

/** The rules the chat jobs rest on: durable outboxes, operation-ID replay, capability refresh, reset. */
class QaDurabilityTest {
    @TempDir
    lateinit var dir: Path
    private val f by lazy { QaCoreFixture(dir) }

    @AfterTest
    fun close() = f.close()

    @Test
    fun `queued text survives a restart and is sent afterwards`() {
        f.alice.repository.fullSync()
        val queued = f.alice.repository.enqueueText(f.bob.ownerId, "После перезапуска")
        f.alice.reopen()

        assertEquals(listOf(queued), f.alice.outbox.snapshot())
        f.alice.repository.drainOutbox()
        assertEquals("После перезапуска", f.bob.repository.fullSync().messages.single().text)
    }

    @Test
    fun `a resend after a lost acknowledgement replays the same operation`() {
        f.alice.repository.fullSync()
        val item = f.alice.repository.enqueueText(f.bob.ownerId, "Один раз")
        // The first send reached the server, but the process stopped before the outbox removal.
        val first = f.alice.api.sendChat(f.alice.session, item)

        assertEquals(first.id, f.alice.repository.drainOutbox().single().id)
        assertEquals(1, f.bob.repository.fullSync().messages.size)
    }

    @Test
    fun `a stale device capability is refreshed once and the call retried`() {
        f.alice.repository.fullSync()
        // Another writer renews this device's capabilities, so the repository's session is stale.
        val renewed = f.alice.api.renewV3Capabilities(f.alice.session)
        val staleRevision = f.alice.session.protocolState.capabilityRevision

        f.alice.repository.enqueueText(f.bob.ownerId, "Всё ещё здесь")
        f.alice.repository.drainOutbox()
        val refreshed = f.alice.refreshedSessions.single()
        assertNotEquals(staleRevision, refreshed.protocolState.capabilityRevision)
        assertEquals(renewed.protocolState.capabilityRevision, refreshed.protocolState.capabilityRevision)
        assertEquals("Всё ещё здесь", f.bob.repository.fullSync().messages.single().text)
        renewed.close()
    }

    @Test
    fun `a delta refused by the server is replaced by a full snapshot`() {
        f.alice.repository.fullSync()
        f.bob.repository.fullSync()
        f.bob.repository.enqueueText(f.alice.ownerId, "Из снимка")
        f.bob.repository.drainOutbox()
        // The server's cursor went back behind the client's (e.g. a restored server database).
        synchronized(f.server.store) {
            f.server.store.accounts.getValue(f.alice.ownerId).apply {
                revision = 0
                events.clear()
            }
        }

        // No delta can bring the message any more (events are gone): only the snapshot has it.
        assertEquals("Из снимка", f.alice.repository.deltaSync().messages.single().text)
    }
}
