/*
 * Plays a short generated piano test clip on a chosen output mixer, or on the system default line,
 * using a daemon thread. The outcome is reported once through onFinished. The returned handle
 * stops and closes the line, interrupts the thread and suppresses the callback.
 */
package com.talvira.desktop

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine

object JavaSoundDesktopOutputTestBackend : DesktopOutputTestBackend {
    override fun play(mixer: Mixer.Info?, onFinished: (Boolean) -> Unit): AutoCloseable {
        val closed = AtomicBoolean(false)
        val activeLine = AtomicReference<SourceDataLine?>()
        val thread = Thread({
            var line: SourceDataLine? = null
            try {
                // 16,000 Hz, 16-bit, mono, signed, little-endian PCM.
                val format = AudioFormat(16_000f, 16, 1, true, false)
                val info = DataLine.Info(SourceDataLine::class.java, format)
                // When mixer is null, or getMixer yields null, the default line is used. A line
                // that is not a SourceDataLine fails the cast and is reported as false.
                line = (mixer?.let { AudioSystem.getMixer(it)?.getLine(info) } ?: AudioSystem.getLine(info)) as SourceDataLine
                // The line is published before it is opened, so a close at any later point can
                // stop it.
                activeLine.set(line)
                if (closed.get()) return@Thread
                line.open(format)
                line.start()
                val samples = buildPianoTestPcm()
                if (!closed.get()) line.write(samples, 0, samples.size)
                if (!closed.get()) line.drain()
                if (!closed.get()) onFinished(true)
            } catch (_: Throwable) {
                if (!closed.get()) onFinished(false)
            } finally {
                // compareAndSet clears the reference only if the handle has not already taken this
                // line.
                activeLine.compareAndSet(line, null)
                runCatching { line?.stop() }
                line?.close()
            }
        }, "talvira-output-test").apply { isDaemon = true }
        thread.start()
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                activeLine.getAndSet(null)?.let {
                    runCatching { it.stop() }
                    it.close()
                }
                thread.interrupt()
                // The join is skipped when the handle is closed from the playback thread itself,
                // for example from inside onFinished, so the thread never waits on itself.
                if (Thread.currentThread() !== thread) thread.join(1_000L)
            }
        }
    }

}
