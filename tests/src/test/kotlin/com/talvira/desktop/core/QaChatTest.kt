/*
 * Runs the chat jobs between alice and bob through their repositories and API clients against one
 * stub server: contacts and presence, text with delivery and read receipts, edit and delete,
 * images and files, call_me signals, and card backgrounds.
 */
package com.talvira.desktop.core

import com.talvira.desktop.core.integration.MediaMetadata
import com.talvira.desktop.core.integration.QaRealtimeSupervisor
import com.talvira.desktop.core.integration.cardBackgroundSha256
import com.talvira.desktop.desktopMediaSelectionFromPath
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The chat jobs between two accounts through QaChatRepository and QaApiClient. */
class QaChatTest {
    @TempDir
    lateinit var dir: Path
    private val f by lazy { QaCoreFixture(dir) }
    /**
     * Twelve bytes used as image content; the tests only check that they come back unchanged after
     * encryption and upload.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 1, 2, 3, 4)

    @AfterTest
    fun close() = f.close()

    @Test
    fun `J11 contacts carry key and presence reported over realtime`() {
        // After alice's full sync her only contact is bob, with a public key and not yet online.
        val contact = f.alice.repository.fullSync().contacts.single()
        assertEquals(f.bob.ownerId to "bob", contact.ownerId to contact.label)
        assertNotNull(contact.publicKeyBase64)
        assertFalse(contact.online)

        // Bob's realtime supervisor reports the app as always in front.
        QaRealtimeSupervisor(f.bob.api, f.bob.session, foreground = { true }, onRevision = {}).use { bob ->
            bob.start()
            // Realtime frames arrive on other threads, so the test polls until the connection is
            // up and then until alice's delta sync shows bob in the app.
            eventually { bob.isConnected() }
            assertTrue(bob.sendForegroundHeartbeat())
            eventually { f.alice.repository.deltaSync().contacts.single().inApp }
        }
        // The snapshot keeps the in-app state per device without another sync.
        assertTrue(f.alice.repository.snapshot().contacts.single().devices.single().inApp)
    }

    @Test
    fun `J13-J14 text round trip with delivered and read receipts`() {
        f.alice.repository.fullSync()
        // Surrounding spaces go in here and are gone in the text bob receives.
        f.alice.repository.enqueueText(f.bob.ownerId, "  Привет  ")
        val sent = f.alice.repository.drainOutbox().single()
        // The outbox is empty once drained.
        assertNull(f.alice.outbox.firstOrNull())

        val received = f.bob.repository.fullSync().messages.single()
        assertEquals(sent.id to "Привет", received.id to received.text)
        assertTrue(received.authenticatedDecryption)
        // Bob's fetch already carries a delivery time.
        assertNotNull(received.deliveredAt)
        // Read receipts go only for the conversation visible in the foreground.
        f.bob.repository.markConversationRead(f.alice.ownerId, foreground = false, f.alice.ownerId)
        assertNull(f.bob.repository.snapshot().messages.single().readAt)
        f.bob.repository.markConversationRead(f.alice.ownerId, foreground = true, f.alice.ownerId)
        assertNotNull(f.bob.repository.snapshot().messages.single().readAt)

        // Alice's delta sync brings back both the delivery and the read time bob produced.
        val seenBySender = f.alice.repository.deltaSync().messages.single()
        assertNotNull(seenBySender.deliveredAt)
        assertNotNull(seenBySender.readAt)
    }

    @Test
    fun `J15 own message is edited and then deleted for both sides`() {
        f.alice.repository.fullSync()
        f.alice.repository.enqueueText(f.bob.ownerId, "Опечтка")
        val id = f.alice.repository.drainOutbox().single().id
        f.alice.repository.deltaSync()
        assertEquals("Опечтка", f.bob.repository.fullSync().messages.single().text)

        // The edit goes through the chat mutation outbox, one entry here, and bob's next delta
        // sync shows the new text with an update time.
        f.alice.repository.enqueueMessageEdit(id, "Опечатка")
        assertEquals(1, f.alice.repository.drainChatMutationOutbox().size)
        val edited = f.bob.repository.deltaSync().messages.single()
        assertEquals("Опечатка", edited.text)
        assertNotNull(edited.updatedAt)

        // Deleting removes the message from alice's snapshot and from what bob's delta sync
        // returns.
        f.alice.repository.enqueueMessageDelete(id)
        f.alice.repository.drainChatMutationOutbox()
        assertTrue(f.alice.repository.snapshot().messages.isEmpty())
        assertTrue(f.bob.repository.deltaSync().messages.isEmpty())
    }

    @Test
    fun `J18 encrypted image with caption is uploaded, received and hydrated`() {
        f.alice.repository.fullSync()
        f.alice.repository.enqueueMedia(f.bob.ownerId, png, "image/png", "kot.png", caption = "Кот")
        f.alice.repository.drainMediaOutbox()

        val entry = f.bob.repository.fullSync().messages.single()
        assertEquals("Кот", entry.text)
        assertEquals(MediaMetadata.Kind.Image, entry.mediaKind)
        // Hydrating writes the decrypted media to a file whose bytes equal what alice sent.
        assertContentEquals(png, Files.readAllBytes(f.bob.repository.hydrateMedia(entry.id)))
    }

    @Test
    fun `J18 audio that Java Sound cannot read is sent as a file`() {
        // A few bytes under an mp3 name that, per the test name, Java Sound cannot read.
        val song = Files.write(dir.resolve("песня.mp3"), byteArrayOf(0x49, 0x44, 0x33, 4, 0, 0, 0, 0, 0, 0))
        val selection = assertNotNull(desktopMediaSelectionFromPath(song, "audio"))
        f.alice.repository.fullSync()
        // The mime type and duration come from the desktop selection, so a selection the player
        // cannot read still gets sent.
        f.alice.repository.enqueueMedia(f.bob.ownerId, Files.readAllBytes(song), selection.mimeType, "песня.mp3", selection.durationSeconds)
        f.alice.repository.drainMediaOutbox()

        val entry = f.bob.repository.fullSync().messages.single()
        // It arrives as a file, with the file name as its text.
        assertEquals(MediaMetadata.Kind.File, entry.mediaKind)
        assertEquals("песня.mp3", entry.text)
    }

    @Test
    fun `J18 legacy file metadata with a name that is not canonical decodes to nothing`() {
        // A name ending in a bare dot does not decode, while the same name with its extension
        // does.
        assertNull(MediaMetadata.decodeMedia(MediaMetadata.file("отчёт."), "application/pdf"))
        assertEquals("отчёт.pdf", MediaMetadata.decodeMedia(MediaMetadata.file("отчёт.pdf"), "application/pdf")?.fileName)
    }

    @Test
    fun `J19 call_me is acknowledged by its recipient`() {
        f.alice.repository.fullSync()
        f.alice.repository.enqueueSignal(f.bob.ownerId, "call_me")
        f.alice.repository.drainSignalOutbox()

        val incoming = f.bob.repository.fullSync().incomingSignals.single()
        assertEquals(f.alice.ownerId to "call_me", incoming.senderOwnerId to incoming.type)
        // Once bob acknowledges, the signal leaves his incoming list and alice's outgoing copy
        // gets an acknowledgement time.
        f.bob.repository.enqueueSignalAcknowledge(incoming.id)
        f.bob.repository.drainSignalOutbox()
        assertTrue(f.bob.repository.deltaSync().incomingSignals.isEmpty())
        assertNotNull(f.alice.repository.deltaSync().outgoingSignals.single().acknowledgedAt)
    }

    @Test
    fun `J19 call_me is canceled by its sender`() {
        f.alice.repository.fullSync()
        f.alice.repository.enqueueSignal(f.bob.ownerId, "call_me")
        f.alice.repository.drainSignalOutbox()
        val outgoing = f.alice.repository.deltaSync().outgoingSignals.single()

        // After the sender cancels, bob has no incoming signal, and his history holds it with a
        // cancel time.
        f.alice.repository.enqueueSignalCancel(outgoing.id)
        f.alice.repository.drainSignalOutbox()
        val state = f.bob.repository.fullSync()
        assertTrue(state.incomingSignals.isEmpty())
        assertNotNull(state.signalHistory.single().canceledAt)
    }

    @Test
    fun `J22 card background is uploaded, seen by the contact, downloaded and removed`() {
        // The upload sends the bytes together with their SHA-256, and bob's full sync then shows
        // the same descriptor.
        val mine = f.alice.api.updateAccountCardBackground(f.alice.session, "image/png", png, cardBackgroundSha256(png))
        val descriptor = assertNotNull(mine.cardBackground)
        assertEquals(descriptor, f.bob.repository.fullSync().contacts.single().cardBackground)

        val download = f.bob.api.downloadCardBackground(f.bob.session, descriptor)
        assertContentEquals(png, download.bytes)
        // Sending back the etag from the first download gives a not-modified answer instead of the
        // bytes.
        assertTrue(f.bob.api.downloadCardBackground(f.bob.session, descriptor, download.etag).notModified)

        // After deletion neither alice's account nor bob's contact entry has a card background.
        assertNull(f.alice.api.deleteAccountCardBackground(f.alice.session).cardBackground)
        assertNull(f.bob.api.accountAppearance(f.bob.session).contacts.single().cardBackground)
    }
}
