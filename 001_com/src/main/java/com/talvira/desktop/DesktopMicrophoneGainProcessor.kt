/*
 * Scales 16-bit microphone samples in place, by a fixed manual gain or by an automatic gain. The
 * automatic gain is smoothed across calls in automaticGain. The byte entry point decodes
 * little-endian PCM, runs process, writes the result back and returns its level.
 */
package com.talvira.desktop

class DesktopMicrophoneGainProcessor {
    private var automaticGain = 1f

    fun process(samples: ShortArray, sensitivity: DesktopMicrophoneSensitivity) {
        if (samples.isEmpty()) return
        val normalized = sensitivity.sanitized()
        val gain = when (normalized.mode) {
            DesktopMicrophoneSensitivityMode.Automatic -> {
                val rms = pcmLevel(samples)
                // Below the silence floor the target is 1, so near-silent input is not boosted.
                val desired = if (rms < AutomaticSilenceFloor) {
                    1f
                } else {
                    (AutomaticTargetRms / rms).coerceIn(AutomaticMinimumGain, AutomaticMaximumGain)
                }
                // Each call moves 12% of the way toward the target. From 1.0 with target 3.5, the
                // gain becomes 1.30.
                automaticGain = automaticGain * 0.88f + desired * 0.12f
                automaticGain
            }
            DesktopMicrophoneSensitivityMode.Manual -> manualMicrophoneGain(normalized.manualPercent)
        }
        for (index in samples.indices) {
            // Clamping before toShort stops wraparound. 20000 at gain 3.5 gives 70000, which is
            // stored as 32767.
            samples[index] = (samples[index] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    fun processPcm16LittleEndian(
        bytes: ByteArray,
        length: Int,
        sensitivity: DesktopMicrophoneSensitivity,
    ): Float {
        // The length is clamped to the buffer and rounded down to even. Length 7 gives three
        // samples and leaves the odd byte unchanged.
        val accepted = length.coerceIn(0, bytes.size) and 1.inv()
        if (accepted == 0) return 0f
        val samples = ShortArray(accepted / 2) { index ->
            val offset = index * 2
            ((bytes[offset + 1].toInt() and 0xFF) shl 8 or (bytes[offset].toInt() and 0xFF)).toShort()
        }
        process(samples, sensitivity)
        samples.forEachIndexed { index, sample ->
            val offset = index * 2
            bytes[offset] = sample.toByte()
            bytes[offset + 1] = (sample.toInt() ushr 8).toByte()
        }
        val level = pcmLevel(samples)
        samples.fill(0)
        return level
    }

    companion object {
        const val AutomaticSilenceFloor = 0.008f
        const val AutomaticTargetRms = 0.16f
        const val AutomaticMinimumGain = 0.7f
        const val AutomaticMaximumGain = 3.5f
    }
}
