/*
 * Records 48 kHz 16-bit mono microphone audio into an Opus/Ogg file on a daemon worker thread,
 * applying gain and reporting a level for each 960-sample (20 ms) frame. The backend keeps the
 * current sensitivity in an atomic reference, and each handle reads it on every frame. Opening a
 * handle opens and starts the line and the worker at once. Stop or cancel ends capture through the
 * termination object, and the worker then either finalizes the stream into a result or cancels the
 * encoder. Worker failures are stored for stop to rethrow, and cancel also deletes the target
 * file.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.VoiceOpusOggV1
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

internal class JavaSoundDesktopVoiceCaptureBackend :
    DesktopVoiceCaptureBackend,
    DesktopVoiceCaptureWorkerCallbacks,
    DesktopVoiceCaptureSensitivityAware {

    private val sensitivity = AtomicReference(DesktopMicrophoneSensitivity())
    override fun updateSensitivity(value: DesktopMicrophoneSensitivity) { sensitivity.set(value.sanitized()) }
    /**
     * The handle gets a lambda rather than a value, so sensitivity changes made mid-recording
     * apply to the following frames.
     */
    override fun open(
        mixer: Mixer.Info?,
        target: Path,
        maxBytes: Long,
        onLevel: (Float) -> Unit,
        onFailure: (String) -> Unit,
    ): DesktopVoiceCaptureHandle = JavaSoundCaptureHandle(
        mixer = mixer,
        target = target,
        maxBytes = maxBytes,
        onLevel = onLevel,
        onFailure = onFailure,
        sensitivity = { sensitivity.get() },
    )

    private class JavaSoundCaptureHandle(
        mixer: Mixer.Info?,
        private val target: Path,
        private val maxBytes: Long,
        private val onLevel: (Float) -> Unit,
        private val onFailure: (String) -> Unit,
        private val sensitivity: () -> DesktopMicrophoneSensitivity,
    ) : DesktopVoiceCaptureHandle {
        private val format = AudioFormat(48_000f, 16, 1, true, false)
        private val line: TargetDataLine
        // Running is cleared by the termination callback or when the worker exits, and it is what
        // ends the read loop.
        private val running = AtomicBoolean(true)
        private val canceled = AtomicBoolean(false)
        // The worker writes result and failure, and stop reads them after termination has
        // finished.
        private val result = AtomicReference<DesktopVoiceCaptureResult?>()
        private val failure = AtomicReference<Throwable?>()
        private val worker: Thread
        private val termination: RetryableDesktopCaptureTermination
        private val gainProcessor = DesktopMicrophoneGainProcessor()


        init {
            val info = DataLine.Info(TargetDataLine::class.java, format)
            // A given mixer supplies the line; otherwise the system picks any line matching the
            // format.
            line = (mixer?.let(AudioSystem::getMixer)?.getLine(info) ?: AudioSystem.getLine(info)) as TargetDataLine
            line.open(format)
            line.start()
            worker = Thread(::captureLoop, "talvira-voice-opus-capture").apply {
                isDaemon = true
            }
            // The callback clears running and stops and closes the line, which unblocks a pending
            // read so the worker can reach its finalize branch.
            termination = RetryableDesktopCaptureTermination(worker, {
                running.set(false)
                runCatching { line.stop() }
                runCatching { line.close() }
            })
            worker.start()
        }

        private fun captureLoop() {
            val frameBytes = ByteArray(960 * 2)
            var filled = 0
            var validSamples = 0
            try {
                Files.newOutputStream(target, StandardOpenOption.TRUNCATE_EXISTING).use { output ->
                    val encoder = VoiceOpusOggV1.newEncoder(output)
                    try {
                        while (true) {
                            // The cap is 28,800,000 samples, which is 600 seconds of audio.
                            if (running.get() && validSamples < 48_000 * 600) {
                                val remainingSamples = 48_000 * 600 - validSamples
                                // Reads never go past the current frame or past the sample cap.
                                val requested = minOf(frameBytes.size - filled, remainingSamples * 2)
                                val read = if (requested > 0) try {
                                    line.read(frameBytes, filled, requested)
                                } catch (error: Throwable) {
                                    // A read failing after stop is expected; the next pass finalizes.
                                    if (running.get()) throw error
                                    0
                                } else 0
                                if (read > 0) {
                                    filled += read
                                    // Only full 960-sample frames are gained, metered and encoded
                                    // here; any partial frame waits for the final pass.
                                    if (filled == frameBytes.size) {
                                        val frame = pcmFrame(frameBytes)
                                        gainProcessor.process(frame, sensitivity())
                                        onLevel(pcmLevel(frame))
                                        encoder.append(frame)
                                        // Both the sample copy and the byte buffer are zeroed
                                        // after each frame.
                                        frame.fill(0)
                                        validSamples += 960
                                        frameBytes.fill(0)
                                        filled = 0
                                    }
                                }
                            } else {
                                // Cancel wins over finalizing, so leftover partial data is
                                // dropped.
                                if (canceled.get()) {
                                    encoder.cancel()
                                    break
                                }
                                if (filled >= 2) {
                                    // An odd trailing byte is ignored: for example, 7 filled bytes
                                    // give 6 used bytes and 3 samples, and the rest of the
                                    // 960-sample frame is zero-padded but excluded through the
                                    // sample count.
                                    val used = filled - (filled and 1)
                                    val samples = used / 2
                                    val frame = pcmFrame(frameBytes, used)
                                    gainProcessor.process(frame, sensitivity())
                                    onLevel(pcmLevel(frame, samples))
                                    encoder.append(frame, samples)
                                    frame.fill(0)
                                    validSamples += samples
                                }
                                val finalized = encoder.finish()
                                // The encoded size must be between 1 and the smaller of maxBytes
                                // and 4,194,304 bytes, otherwise the stream is treated as a
                                // failure.
                                require(finalized.byteCount in 1..minOf(maxBytes, 4L shl 20)) {
                                    "Encoded voice exceeds its plaintext bound"
                                }
                                result.set(
                                    DesktopVoiceCaptureResult(
                                        finalized.byteCount,
                                        finalized.durationSamples * 1_000L / 48_000,
                                    ),
                                )
                                break
                            }
                        }
                    } catch (throwable: Throwable) {
                        // The encoder is abandoned on any error, which is then rethrown to the
                        // outer handler.
                        encoder.cancel()
                        throw throwable
                    }
                }
            } catch (throwable: Throwable) {
                failure.set(throwable)
                // The callback fires only for failures that happen during active, uncanceled
                // capture, while every failure is still stored for stop.
                if (running.get() && !canceled.get()) {
                    onFailure("Не удалось продолжить запись с выбранного микрофона")
                }
            } finally {
                // This runs on every exit path, so the line is always closed by the worker.
                frameBytes.fill(0)
                running.set(false)
                runCatching { line.stop() }
                line.close()
            }
        }

        // A stored failure takes precedence, and a missing result means the worker never reached
        // finalization.
        override fun stop(): DesktopVoiceCaptureResult {
            finish(cancel = false)
            failure.get()?.let { throwable ->
                throw IllegalStateException("Microphone Opus encoding failed", throwable)
            }
            return result.get() ?: throw IllegalStateException("Microphone capture did not produce a finalized Opus stream")
        }

        override fun cancel() {
            finish(cancel = true)
            // The file is deleted only after termination has finished.
            Files.deleteIfExists(target)
        }

        private fun finish(cancel: Boolean) {
            if (cancel) {
                canceled.set(true)
            }
            termination.finish()
        }

        override fun close() {
            cancel()
        }

        // Samples are decoded little-endian, and positions at or beyond length decode as 0.
        private fun pcmFrame(bytes: ByteArray, length: Int = bytes.size): ShortArray = ShortArray(960) { index ->
            val source = index * 2
            if (source + 1 >= length) {
                0
            } else {
                ((bytes[source + 1].toInt() and 0xFF shl 8) or (bytes[source].toInt() and 0xFF)).toShort()
            }
        }

    }
}
