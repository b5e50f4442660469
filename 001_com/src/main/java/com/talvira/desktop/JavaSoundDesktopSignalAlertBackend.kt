/*
 * Synthesizes a fixed-pitch alert tone in memory and plays it synchronously through a Java Sound
 * output line, so the caller blocks until the tone has played.
 */
package com.talvira.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.sin

internal object JavaSoundDesktopSignalAlertBackend : DesktopSignalAlertBackend {
    private const val SampleRate = 16_000f
    private const val FrequencyHz = 880.0

    /**
     * Plays a short sine tone (clamped to 40..250 ms) with a linear fade in and out,
     * then clears the synthesized PCM buffer.
     */
    override fun beep(durationMillis: Long) {
        val millis = durationMillis.coerceIn(40L, 250L)
        // At 16 kHz each millisecond is 16 frames, so a 100 ms request gives 1600 frames and a
        // 3200-byte buffer of 16-bit mono samples.
        val frameCount = (SampleRate * millis / 1_000.0).toInt()
        val pcm = ByteArray(frameCount * 2)
        // The fade spans 160 samples (10 ms at this rate) at both ends, and clamping to 1.0 holds
        // full volume in between.
        repeat(frameCount) { index ->
            val envelope = minOf(
                index.toDouble() / 160.0,
                (frameCount - index).toDouble() / 160.0,
            ).coerceIn(0.0, 1.0)
            // Peak amplitude is 22 percent of full scale.
            val sample = (sin(2.0 * Math.PI * FrequencyHz * index / SampleRate) * Short.MAX_VALUE * 0.22 * envelope).toInt()
            // The low byte goes first, matching the little-endian format declared below.
            pcm[index * 2] = (sample and 0xFF).toByte()
            pcm[index * 2 + 1] = ((sample ushr 8) and 0xFF).toByte()
        }

        val format = AudioFormat(SampleRate, 16, 1, true, false)
        val line = AudioSystem.getSourceDataLine(format)
        try {
            // Sizing the line buffer to the whole tone lets one write hold it, and drain then
            // waits until it has played.
            line.open(format, pcm.size)
            line.start()
            line.write(pcm, 0, pcm.size)
            line.drain()
        } finally {
            runCatching { line.stop() }
            line.close()
            pcm.fill(0)
        }
    }
}
