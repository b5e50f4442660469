/*
 * Plays a local audio file through Java Sound and reports position, duration, failure and natural
 * end through a shared handle type. The first four bytes decide the path: an Ogg file gets a
 * streaming handle, and anything else gets a Clip handle. The streaming handle decodes Opus on a
 * daemon worker thread and writes 48 kHz mono 16-bit little-endian PCM to a SourceDataLine. It
 * shares the sample position, stop flag, open line and first failure with the caller through
 * atomics. The Clip handle loads the whole stream and uses a line listener to detect the end.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.VoiceOpusOggV1
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineEvent
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine

internal object JavaSoundDesktopAudioBackend : DesktopAudioBackend {
    override fun open(path: Path, onEnded: () -> Unit): DesktopAudioHandle =
        open(path = path, onEnded = onEnded, mixer = null)

    /**
     * A null mixer falls back to the system default line or clip.
     */
    internal fun open(path: Path, onEnded: () -> Unit, mixer: Mixer.Info?): DesktopAudioHandle =
        if (path.isOgg()) OpusOggHandle(path, onEnded, mixer) else JavaSoundHandle(path, onEnded, mixer)

    /**
     * A file shorter than four bytes yields a shorter array, fails the comparison and goes to the
     * Clip handle.
     */
    private fun Path.isOgg(): Boolean =
        Files.newInputStream(this).use { stream ->
            stream.readNBytes(4).contentEquals(byteArrayOf('O'.code.toByte(), 'g'.code.toByte(), 'g'.code.toByte(), 'S'.code.toByte()))
        }

    private class OpusOggHandle(
        private val path: Path,
        private val onEnded: () -> Unit,
        private val mixer: Mixer.Info?,
    ) : DesktopAudioHandle {
        /**
         * Inspection runs at construction, so a malformed file makes open throw before any thread
         * exists.
         */
        private val info = VoiceOpusOggV1.inspectAndAnalyze(path)
        private val positionSamples = AtomicLong(0)
        private val stopRequested = AtomicBoolean(false)
        private val closed = AtomicBoolean(false)
        private val activeLine = AtomicReference<SourceDataLine?>()
        private val failure = AtomicReference<String?>()

        /**
         * Converts samples to milliseconds at 48000 samples per second, the rate used in play; for
         * example 24000 samples gives 500 ms.
         */
        override val positionMillis: Long
            get() = positionSamples.get().coerceIn(0, info.durationSamples.toLong()) * 1000L / 48000

        override val durationMillis: Long
            get() = info.durationSamples * 1000L / 48000

        override val failureMessage: String?
            get() = failure.get()

        // One worker per handle and a bounded shutdown.
        @Volatile private var worker: Thread? = null

        /**
         * Resumes from the stored sample position. A call while a worker is alive does nothing,
         * and a call after close throws IllegalStateException.
         */
        @Synchronized override fun start() {
            check(!closed.get()) { "Voice playback is closed" }
            if (worker?.isAlive == true) return
            stopRequested.set(false)
            val target = positionSamples.get().coerceIn(0, info.durationSamples.toLong())
            val thread = Thread({ play(target) }, "talvira-voice-opus-playback")
            thread.isDaemon = true
            thread.start()
            worker = thread
        }

        override fun pause() = stopWorker()

        /**
         * When nothing is playing, seek only stores the target for the next start. For example
         * 1500 ms becomes 72000 samples.
         */
        @Synchronized override fun seek(positionMillis: Long) {
            val wasActive = worker?.isAlive == true
            if (wasActive) stopWorker()
            val target = (positionMillis.coerceIn(0, durationMillis) * 48000 / 1000L)
                .coerceIn(0, info.durationSamples.toLong())
            positionSamples.set(target)
            if (wasActive && !closed.get()) start()
        }

        /**
         * Each run decodes from the file start and discards whole chunks that end at or before
         * target. With target 1000 and 960-sample chunks, the first chunk (0..960) is dropped and
         * the second (960..1920) skips 40 samples and writes 920.
         */
        private fun play(target: Long) {
            var line: SourceDataLine? = null
            var decodedPosition = 0L
            try {
                val format = AudioFormat(48000.0f, 16, 1, true, false)
                val info = DataLine.Info(SourceDataLine::class.java, format)
                val playbackLine = (mixer?.let { AudioSystem.getMixer(it)?.getLine(info) }
                    ?: AudioSystem.getLine(info)) as SourceDataLine
                line = playbackLine
                // The line is published before open so that stopWorker can stop and close it from
                // another thread. The check that follows catches a stop that arrived before
                // publication.
                activeLine.set(playbackLine)
                if (stopRequested.get() || closed.get()) return
                playbackLine.open(format)
                playbackLine.start()
                VoiceOpusOggV1.decode(path) { pcm, off, len ->
                    if (stopRequested.get() || closed.get()) throw PlaybackStopped
                    val inputStart = decodedPosition
                    val inputEnd = inputStart + len
                    decodedPosition = inputEnd
                    if (inputEnd <= target) return@decode
                    val skip = (target - inputStart).coerceAtLeast(0).toInt()
                    val count = len - skip
                    val bytes = ByteBuffer.allocate(count * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until count) bytes.putShort(pcm[off + skip + i])
                    var written = 0
                    // write may accept fewer bytes than offered, so the loop repeats until the
                    // chunk is written. A zero result is turned into a failure by require rather
                    // than looping forever.
                    while (written < bytes.position()) {
                        if (stopRequested.get() || closed.get()) throw PlaybackStopped
                        val result = playbackLine.write(bytes.array(), written, bytes.position() - written)
                        require(result > 0) { "Selected playback device stopped accepting voice audio" }
                        written += result
                        // Position moves to the end of the whole chunk after each write, so it
                        // advances chunk by chunk and is capped at the duration.
                        positionSamples.set((inputStart + skip + count).coerceAtMost(this.info.durationSamples.toLong()))
                    }
                    bytes.array().fill(0)
                }
                // Only an unstopped run drains the line, pins the position to the end and calls
                // onEnded, and it does so on the worker thread.
                if (!stopRequested.get() && !closed.get()) {
                    playbackLine.drain()
                    positionSamples.set(this.info.durationSamples.toLong())
                    onEnded()
                }
            } catch (stopped: PlaybackStoppedException) {
                // User pause/seek/close is a normal transition, not a playback failure.
            } catch (error: Throwable) {
                // Errors raised while stopping are ignored. compareAndSet keeps only the first
                // failure message.
                if (!stopRequested.get() && !closed.get()) failure.compareAndSet(null, error.message ?: "Voice playback failed")
            } finally {
                // The slot is cleared only if it still holds this run's line.
                activeLine.compareAndSet(line, null)
                runCatching { line?.stop() }
                line?.close()
                if (worker === Thread.currentThread()) worker = null
            }
        }

        /**
         * Stopping the line from the calling thread unblocks a pending write. The worker then gets
         * 1.5 s to exit, is interrupted, and gets 0.5 s more; if it is still alive, check throws.
         * When the worker itself calls this, the join is skipped.
         */
        @Synchronized private fun stopWorker() {
            stopRequested.set(true)
            activeLine.getAndSet(null)?.let { line -> runCatching { line.stop() }; line.close() }
            val current = worker
            if (current != null && current !== Thread.currentThread()) {
                current.join(1_500)
                if (current.isAlive) {
                    current.interrupt()
                    current.join(500)
                }
                check(!current.isAlive) { "Voice playback did not stop within its resource bound" }
            }
            if (worker === current) worker = null
        }

        /**
         * compareAndSet makes close run its shutdown once; later calls do nothing.
         */
        override fun close() {
            if (closed.compareAndSet(false, true)) {
                stopWorker()
            }
        }

        private class PlaybackStoppedException : RuntimeException()

        /**
         * One instance serves every stop, so unwinding allocates nothing.
         */
        private companion object {
            val PlaybackStopped = PlaybackStoppedException()
        }
    }

    private class JavaSoundHandle(
        path: Path,
        private val onEnded: () -> Unit,
        mixer: Mixer.Info?,
    ) : DesktopAudioHandle {
        /**
         * The stream is opened at construction and owned by this handle until close.
         */
        private val stream = AudioSystem.getAudioInputStream(path.toFile())
        // A clip that cannot be acquired or opened leaves no handle, so the stream and clip are
        // closed here before the failure is rethrown.
        private val clip = try {
            if (mixer == null) AudioSystem.getClip() else AudioSystem.getClip(mixer)
        } catch (error: Throwable) {
            stream.close()
            throw error
        }

        /**
         * Clip positions are in microseconds, so dividing by 1000 gives milliseconds.
         */
        override val positionMillis: Long get() = clip.microsecondPosition / 1_000
        override val durationMillis: Long get() = clip.microsecondLength / 1_000
        /**
         * Raised only for the length of pause, seek or close, so the STOP events they cause are
         * not taken as a natural end.
         */
        @Volatile private var userStop = false

        init {
            clip.addLineListener { event ->
                if (
                    event.type == LineEvent.Type.STOP &&
                    // User pause/seek also stops a Clip; suppress that callback so it
                    // does not signal completion.
                    !userStop &&
                    !closed &&
                    clip.frameLength > 0 &&
                    // At its natural end a clip reports the last frame, not the length.
                    clip.longFramePosition >= clip.frameLength - 1
                ) {
                    onEnded()
                }
            }
            try {
                clip.open(stream)
            } catch (error: Throwable) {
                clip.close()
                stream.close()
                throw error
            }
        }

        @Volatile private var closed = false

        override fun start() {
            clip.start()
        }

        /**
         * The finally block lowers the flag even if stop throws.
         */
        override fun pause() {
            userStop = true
            try { clip.stop() } finally { userStop = false }
        }

        override fun seek(positionMillis: Long) {
            userStop = true
            // The target is clamped to the clip length, so -50 becomes 0.
            try { clip.microsecondPosition = positionMillis.coerceIn(0, durationMillis) * 1_000 } finally { userStop = false }
        }

        /**
         * A second call returns at once. The flag is set before stopping so the listener ignores
         * the resulting STOP event.
         */
        override fun close() {
            if (closed) return
            closed = true
            userStop = true
            // Close a clip in every transport state (including stopped/at-end), then the acquired
            // source stream. The flag prevents our own stop from signalling completion.
            runCatching { clip.stop() }
            clip.close()
            stream.close()
        }
    }
}
