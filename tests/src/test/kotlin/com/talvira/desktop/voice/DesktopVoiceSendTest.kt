/*
 * Runs a whole voice message between two accounts on the stub server: record, check the send
 * rules, queue and upload the media, receive, play, and mark it listened. Account wires one
 * isolated QA data root, an API session, and a chat repository with durable outboxes, all in its
 * own directory. Alice records through the voice I/O coordinator with a tone capture backend, and
 * the authorization function must allow the send. Her repository then enqueues and drains the
 * media outbox. Bob syncs, fetches the media and plays it through an audio coordinator whose
 * handle ends at once. The completion callback marks the message listened, which Alice then sees
 * through a delta sync.
 */
package com.talvira.desktop.voice

import com.talvira.desktop.DesktopAudioCoordinator
import com.talvira.desktop.DesktopAudioHandle
import com.talvira.desktop.DesktopVoiceCaptureBackend
import com.talvira.desktop.DesktopVoiceCaptureHandle
import com.talvira.desktop.DesktopVoiceCaptureResult
import com.talvira.desktop.DesktopVoiceIoCoordinator
import com.talvira.desktop.DesktopVoiceRecordingPhase
import com.talvira.desktop.FileDesktopAudioPreferenceStore
import com.talvira.desktop.JavaSoundDesktopAudioDeviceRegistry
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.BoundedMediaCache
import com.talvira.desktop.core.integration.DesktopRuntimeSelection
import com.talvira.desktop.core.integration.DurableQaChatMutationOutbox
import com.talvira.desktop.core.integration.DurableQaMediaOutbox
import com.talvira.desktop.core.integration.DurableQaOutbox
import com.talvira.desktop.core.integration.DurableQaReceiptOutbox
import com.talvira.desktop.core.integration.DurableQaSignalOutbox
import com.talvira.desktop.core.integration.DurableQaV3ReadModel
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.QaApiClient
import com.talvira.desktop.core.integration.QaChatRepository
import com.talvira.desktop.core.integration.VoiceOpusOggV1
import com.talvira.desktop.defaultSnapshot
import com.talvira.desktop.effectiveVoiceProfileCapabilityEnabled
import com.talvira.desktop.stubs.StandInDataProtector
import com.talvira.desktop.stubs.qa.QaStubServer
import com.talvira.desktop.voicePlaybackCompletionCanMarkListened
import com.talvira.desktop.voiceSendMutationAuthorized
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** J24 send path of the conversation: draft → voice rules → durable voice media → played and listened on the other side. */
class DesktopVoiceSendTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each account has its own directory, so data roots, outboxes and media caches never overlap.
     */
    private class Account(config: IsolatedQaConfig, dir: Path, nickname: String) {
        val root: BoundDesktopDataRoot = BoundDesktopDataRoot.openIsolatedQa(dir, config)
        /**
         * The registration result is closed right away and only its session is kept; the pair
         * holds the API client and that session. The session's protocol state is later searched
         * for voice.opus_ogg.v1.
         */
        val session = QaApiClient(config, advertiseVoiceOpusOgg = true, isolatedQaEnrollmentBinding = root.storageBinding)
            .let { api -> api to api.registerV3(nickname).let { it.close(); it.session } }
        /**
         * Every outbox and the read model share this root's storage binding; the read model is
         * protected with a key file in the account's own directory.
         */
        val repository = root.paths.let { paths ->
            QaChatRepository(
                session = session.second,
                api = session.first,
                outbox = DurableQaOutbox(paths.textOutbox, storageBinding = root.storageBinding),
                receiptOutbox = DurableQaReceiptOutbox(paths.receiptOutbox, storageBinding = root.storageBinding),
                signalOutbox = DurableQaSignalOutbox(paths.signalOutbox, storageBinding = root.storageBinding),
                mediaOutbox = DurableQaMediaOutbox(paths.mediaOutbox, storageBinding = root.storageBinding),
                mediaCache = BoundedMediaCache(paths.mediaCacheDirectory),
                v3ReadModel = DurableQaV3ReadModel(paths.v3ReadModelDatabase, StandInDataProtector(dir.resolve("dpapi.key")), root.storageBinding),
                onSessionRefreshed = {},
                chatMutationOutbox = DurableQaChatMutationOutbox(paths.chatMutationOutbox, storageBinding = root.storageBinding),
            )
        }
        /**
         * A getter, so each access reads the owner id from the session.
         */
        val ownerId: String get() = session.second.ownerId
    }

    // Stands in for the microphone: the "recording" is two seconds of a tone in the strict profile.
    private object ToneCapture : DesktopVoiceCaptureBackend {
        /**
         * Ignores the mixer, the size limit and both callbacks; nothing is written until stop is
         * called.
         */
        override fun open(mixer: javax.sound.sampled.Mixer.Info?, target: Path, maxBytes: Long, onLevel: (Float) -> Unit, onFailure: (String) -> Unit) =
            object : DesktopVoiceCaptureHandle {
                override fun stop(): DesktopVoiceCaptureResult {
                    // 96,000 samples at 48,000 Hz make two seconds of a 440 Hz sine with amplitude
                    // 6,000, encoded as Opus in Ogg.
                    val pcm = ShortArray(96_000) { (6_000 * sin(it * 2 * Math.PI * 440 / 48_000)).toInt().toShort() }
                    Files.write(target, VoiceOpusOggV1.encodeForTest(pcm))
                    // Reports the file's real size and a duration of 2,000 ms, which the recipient
                    // later sees as 2 seconds.
                    return DesktopVoiceCaptureResult(Files.size(target), 2_000)
                }

                override fun cancel() = Unit

                override fun close() = Unit
            }
    }

    @Test
    fun `a recorded voice message is sent under the voice rules, played by the recipient and marked listened`() {
        QaStubServer.start().use { server ->
            val config = IsolatedQaConfig.create(server.baseUrl)
            val alice = Account(config, dir.resolve("alice"), "alice")
            val bob = Account(config, dir.resolve("bob"), "bob")
            alice.repository.fullSync()
            val voiceIo = DesktopVoiceIoCoordinator(
                registry = JavaSoundDesktopAudioDeviceRegistry(snapshotLoader = ::defaultSnapshot),
                preferences = FileDesktopAudioPreferenceStore(alice.root.paths.audioPreferences, alice.root.storageBinding),
                captureBackend = ToneCapture,
                tempRoot = alice.root.paths.voiceCaptureDirectory,
            )
            voiceIo.use {
                // The recording is started and then finalized; the phase check below confirms that
                // it reached Finalized.
                voiceIo.startRecording(bob.ownerId)
                voiceIo.finalizeRecording()
                assertEquals(DesktopVoiceRecordingPhase.Finalized, voiceIo.snapshot().recordingPhase)
                val command = voiceIo.finalizedVoiceCommand(bob.ownerId)
                val profiles = alice.session.second.protocolState.interoperabilityProfiles
                val eligible = alice.repository.voiceProfileEligibility(bob.ownerId).eligible
                // The capability flag combines the isolated QA runtime selection with whether the
                // session lists voice.opus_ogg.v1. Bob is passed as the only eligible recipient,
                // and only when eligibility allows it.
                assertTrue(
                    voiceSendMutationAuthorized(
                        effectiveVoiceProfileCapabilityEnabled(DesktopRuntimeSelection.isolatedQa(config), "voice.opus_ogg.v1" in profiles),
                        profiles,
                        if (eligible) setOf(bob.ownerId) else emptySet(),
                        bob.ownerId,
                    ),
                )
                // The finalized recording's command id travels with its bytes, and draining sends
                // the queued media before Bob syncs.
                alice.repository.enqueueVoiceMedia(bob.ownerId, command.bytes, command.commandId)
                alice.repository.drainMediaOutbox()
            }

            // single() also asserts that exactly one message arrived.
            val received = bob.repository.fullSync().messages.single()
            // The 2,000 ms capture duration arrives as 2 seconds.
            assertEquals(2, assertNotNull(received.voiceMetadata).durationSeconds)
            val path = bob.repository.hydrateMedia(received.id)
            // Playback that runs to its end marks the message listened, as the conversation does.
            val ended = object : DesktopAudioHandle {
                // Holds the completion callback from the coordinator; start calls it at once, so
                // playback ends as soon as it begins.
                var onEnded: () -> Unit = {}
                override val positionMillis = 0L
                override val durationMillis = 2_000L
                override fun start() = onEnded()
                override fun pause() = Unit
                override fun seek(positionMillis: Long) = Unit
                override fun close() = Unit
            }
            // The backend stores onEnded in the same handle on each call, so starting it reports
            // completion to onCompleted right away. onCompleted marks the message listened only if
            // the completion check allows that id.
            DesktopAudioCoordinator(
                backend = { _, onEnded -> ended.also { it.onEnded = onEnded } },
                onCompleted = { id -> if (voicePlaybackCompletionCanMarkListened(id)) bob.repository.markMediaListened(id, playbackCompleted = true) },
            ).use { audio -> audio.toggle(received.id, path) }
            // A listenedAt value in Alice's delta sync shows that the listened mark travelled from
            // Bob back to the sender.
            assertNotNull(alice.repository.deltaSync().messages.single().listenedAt)
        }
    }
}
