/*
 * Writes and validates a narrow Ogg Opus profile for mono 48 kHz voice: an OpusHead page, an
 * OpusTags page with a fixed vendor and no comments, then audio pages with one Opus packet per
 * page, ending in an EOS page. Encoder passes PCM frames through a configured concentus
 * OpusEncoder into OggWriter, which builds pages, stamps sequence numbers and CRCs, and writes
 * through BoundedOutputStream to cap output size. Reading goes through inspectAndDecode, which
 * runs scan twice over fresh streams from the same source: first for structure only, then with
 * DecoderAnalysis decoding, trimming and summarizing the PCM. Both passes must produce equal
 * ScanResults, including the SHA-256 of the bytes read. Most temporary buffers holding audio are
 * zero-filled once they have been used.
 */
package com.talvira.desktop.core.integration

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.abs
import kotlin.math.sqrt

object VoiceOpusOggV1 {
    const val SampleRate: Int = 48_000
    /**
     * At 48 kHz, 960 samples is one 20 ms frame.
     */
    const val FrameSamples: Int = 960
    const val MaxDurationSeconds: Int = 600
    /**
     * 48,000 × 600 = 28,800,000 samples, and MinDurationSamples is one second.
     */
    const val MaxDurationSamples: Int = SampleRate * MaxDurationSeconds
    const val MinDurationSamples: Int = SampleRate
    /**
     * The 4 MiB cap on the whole stream is enforced on read, through the input size and the
     * running page total, and on write.
     */
    const val MaxPlaintextBytes: Int = 4 * 1024 * 1024
    const val MaxPacketBytes: Int = 320
    /**
     * 28,800,000 / 960 = 30,000 full frames, plus one for the silent EOS tail packet, giving
     * 30,001.
     */
    const val MaxAudioPackets: Int = (MaxDurationSamples / FrameSamples) + 1
    /**
     * The largest possible Ogg page is a 27-byte header, 255 lacing values and 255 segments of 255
     * bytes, which is 65,307 bytes.
     */
    const val MaxPageBytes: Int = 27 + 255 + 255 * 255

    /**
     * The audio pages plus the OpusHead and OpusTags pages make 30,003.
     */
    private const val MaxPages = MaxAudioPackets + 2
    private const val TargetBitrate = 32_000
    private const val MaxAveragePacketBitrate = 48_000L
    private const val Vendor = "TalviRa voice.opus_ogg.v1"
    /**
     * Evaluated once, on the first codecAvailable call. Any exception from encoding or validation
     * turns into false instead of propagating.
     */
    private val codecSelfTest: Boolean by lazy {
        runCatching {
            // Round-trips one second of silence through the encoder and the
            // full validating decoder.
            val encoded = encodeForTest(ShortArray(SampleRate), serial = 0x4b485654)
            try {
                val info = inspectAndAnalyze(encoded)
                require(info.durationSamples == SampleRate)
                // The 48,000 samples fill 50 frames, and the silent EOS tail adds one more, giving
                // 51 packets.
                require(info.audioPacketCount == 51)
            } finally {
                encoded.fill(0)
            }
        }.isSuccess
    }

    fun codecAvailable(): Boolean = codecSelfTest

    /**
     * By default each call draws a random stream serial. scan accepts any serial as long as every
     * page repeats the first page's serial.
     */
    fun newEncoder(output: OutputStream, serial: Int = SecureRandom().nextInt()): Encoder =
        Encoder(output, serial)

    /**
     * Encodes a whole PCM buffer at once. Incremental capture should call
     * [newEncoder] and feed PCM frame by frame instead of retaining a full PCM timeline.
     */
    fun encodeForTest(pcm: ShortArray, serial: Int = 0x4b485631): ByteArray {
        // The buffer must hold between one second and ten minutes of samples, or this throws
        // before anything is written.
        require(pcm.size in MinDurationSamples..MaxDurationSamples)
        val destination = ByteArrayOutputStream()
        val encoder = Encoder(destination, serial)
        var offset = 0
        while (offset < pcm.size) {
            val count = minOf(FrameSamples, pcm.size - offset)
            // A fresh zeroed array per frame pads the last partial frame with silence. count is
            // passed as validSamples, so only real samples advance the granule: 48,500 samples
            // give 50 full frames and a last frame with 500 valid samples.
            val frame = ShortArray(FrameSamples)
            pcm.copyInto(frame, 0, offset, offset + count)
            encoder.append(frame, count)
            frame.fill(0)
            offset += count
        }
        encoder.finish()
        return destination.toByteArray()
    }

    fun inspectAndAnalyze(bytes: ByteArray): VoiceOpusOggInfo {
        require(bytes.size in 1..MaxPlaintextBytes) { "Ogg Opus plaintext exceeds bound" }
        // The no-op callback discards the PCM, but the second pass still decodes every packet to
        // build the waveform and check that the decoded length matches.
        return inspectAndDecode({ ByteArrayInputStream(bytes) }) { _, _, _ -> }
    }

    fun inspectAndAnalyze(path: Path): VoiceOpusOggInfo {
        require(Files.isRegularFile(path)) { "Ogg Opus file is unavailable" }
        val byteLength = Files.size(path)
        // The size is checked before any read, and scan also bounds the bytes it actually reads.
        require(byteLength in 1L..MaxPlaintextBytes.toLong()) { "Ogg Opus plaintext exceeds bound" }
        return inspectAndDecode({ Files.newInputStream(path) }) { _, _, _ -> }
    }

    fun decode(path: Path, onPcm: (ShortArray, Int, Int) -> Unit): VoiceOpusOggInfo {
        require(Files.isRegularFile(path)) { "Ogg Opus file is unavailable" }
        val byteLength = Files.size(path)
        require(byteLength in 1L..MaxPlaintextBytes.toLong()) { "Ogg Opus plaintext exceeds bound" }
        // onPcm receives (buffer, offset, count) slices of a reused buffer, so a receiver must
        // copy what it keeps. It is first called during the second pass, after the first pass has
        // accepted the whole stream.
        return inspectAndDecode({ Files.newInputStream(path) }, onPcm)
    }

    fun decode(bytes: ByteArray, onPcm: (ShortArray, Int, Int) -> Unit): VoiceOpusOggInfo {
        require(bytes.size in 1..MaxPlaintextBytes) { "Ogg Opus plaintext exceeds bound" }
        return inspectAndDecode({ ByteArrayInputStream(bytes) }, onPcm)
    }

    private fun inspectAndDecode(
        source: () -> InputStream,
        onPcm: (ShortArray, Int, Int) -> Unit,
    ): VoiceOpusOggInfo {
        // Pass 1 establishes the validated duration before any PCM is handed
        // to the caller. Pass 2 repeats the scan with decoding and feeds only
        // the accepted audio.
        val structural = source().use { scan(it, decoder = null) }
        val decoder = DecoderAnalysis(
            preSkip = structural.preSkip,
            durationSamples = structural.durationSamples,
            onPcm = onPcm,
        )
        // The source lambda is called twice and must yield the same bytes. A differing hash or
        // count fails the equality check, but PCM from this pass has already reached onPcm by
        // then.
        val verified = source().use { scan(it, decoder) }
        require(verified == structural) { "Ogg Opus source changed during validation" }
        return VoiceOpusOggInfo(
            durationSamples = structural.durationSamples,
            preSkip = structural.preSkip,
            audioPacketCount = structural.audioPacketCount,
            waveform = decoder.finish(),
            contentSha256 = structural.contentSha256,
        )
    }

    /**
     * Walks the pages in order, enforcing one logical stream, contiguous sequence numbers and
     * fixed page roles. It also tracks the granule positions from which the duration is derived.
     */
    private fun scan(input: InputStream, decoder: DecoderAnalysis?): ScanResult {
        // Hashing the bytes actually read lets both passes be compared.
        val sha256 = MessageDigest.getInstance("SHA-256")
        val source = DigestInputStream(input, sha256)
        var serial: Int? = null
        var expectedSequence = 0
        var pageCount = 0
        var preSkip: Int? = null
        var previousAudioGranule = 0L
        var finalGranule = -1L
        var audioPacketCount = 0
        var audioPacketBytes = 0L
        var sawEnd = false
        var totalBytes = 0L

        while (true) {
            // readPage returns null only on a clean end of input at a page boundary. A partial
            // page throws.
            val page = readPage(source, serial, expectedSequence) ?: break
            try {
                totalBytes += page.rawSize
                require(totalBytes <= MaxPlaintextBytes) { "Ogg Opus plaintext exceeds bound" }
                // After the first page, the serial is fixed and readPage rejects any other.
                serial = page.serial
                expectedSequence += 1
                pageCount += 1
                require(pageCount <= MaxPages) { "Too many Ogg pages" }
                // Any page after the EOS page is rejected, so data trailing the EOS page fails
                // instead of being ignored.
                require(!sawEnd) { "Chained Ogg stream is not allowed" }

                when (pageCount) {
                    1 -> {
                        // Header type 2 is the beginning-of-stream flag. Starting
                        // previousAudioGranule at preSkip makes the first audio page's delta equal
                        // to its count of valid samples.
                        require(page.headerType == 2 && page.granule == 0L) { "Invalid Opus BOS page" }
                        val parsed = parseHead(page.packet)
                        preSkip = parsed
                        previousAudioGranule = parsed.toLong()
                    }
                    2 -> {
                        require(page.headerType == 0 && page.granule == 0L) { "Invalid OpusTags page" }
                        parseTags(page.packet)
                    }
                    else -> {
                        // By this point page 1 has either set preSkip or thrown.
                        val startSkip = requireNotNull(preSkip)
                        require(page.packet.size in 1..MaxPacketBytes) { "Opus packet exceeds bound" }
                        // Type 4 is end-of-stream. An audio page carrying the BOS flag or a
                        // combined flag is rejected.
                        val isEnd = page.headerType == 4
                        require(isEnd || page.headerType == 0) { "Unexpected Ogg audio flags" }
                        if (isEnd) {
                            // The EOS page must repeat the previous granule, so the silent tail
                            // adds no duration.
                            require(audioPacketCount > 0 && page.granule == previousAudioGranule) {
                                "Invalid final Ogg granule"
                            }
                            sawEnd = true
                        } else {
                            val delta = page.granule - previousAudioGranule
                            // Each non-final page may advance the granule by 1 to 960 samples. The
                            // duration counts granule advances, not decoded samples.
                            require(delta in 1..FrameSamples.toLong()) { "Invalid Ogg frame granule" }
                            previousAudioGranule = page.granule
                        }
                        require(page.granule >= startSkip) { "Ogg granule precedes pre-skip" }
                        finalGranule = page.granule
                        audioPacketCount += 1
                        require(audioPacketCount <= MaxAudioPackets) { "Too many Opus packets" }
                        audioPacketBytes += page.packet.size
                        // The first pass passes null here, so decoding only happens after the
                        // structure has been accepted.
                        decoder?.accept(page.packet)
                    }
                }
            } finally {
                // Packet bytes are wiped whether or not validation or decoding throws.
                page.packet.fill(0)
            }
        }

        require(pageCount >= 3 && sawEnd) { "Missing Ogg EOS" }
        val skip = requireNotNull(preSkip)
        // The duration is the final granule minus preSkip: preSkip 312 and a final granule of
        // 48,312 give 48,000 samples. audioPacketBytes also includes the EOS tail packet.
        val duration = (finalGranule - skip).toInt()
        // With 48000 samples (one second), the bitrate check allows at most 6000 bytes of audio
        // packets, which is 48 kbit/s.
        require(duration in MinDurationSamples..MaxDurationSamples) { "Voice duration is outside bounds" }
        // Caps the average packet bitrate over the reported duration.
        require(audioPacketBytes * 8L * SampleRate <= MaxAveragePacketBitrate * duration) {
            "Average Opus packet bitrate exceeds bound"
        }
        // contentSha256 is the lowercase hex SHA-256 of every byte read through the
        // DigestInputStream, so the two passes compare exactly what they parsed.
        return ScanResult(
            preSkip = skip,
            durationSamples = duration,
            audioPacketCount = audioPacketCount,
            contentSha256 = sha256.digest().joinToString(separator = "") { "%02x".format(it) },
        )
    }

    /**
     * Reads one page and checks each header field against the profile. Every lacing value but the
     * last must be 255 and the last must be below 255, so each page carries exactly one complete
     * packet.
     */
    private fun readPage(input: InputStream, expectedSerial: Int?, expectedSequence: Int): ParsedPage? {
        val header27 = input.readNBytes(27)
        // Zero bytes here means the stream ended between pages.
        if (header27.isEmpty()) return null
        require(header27.size == 27) { "Truncated Ogg page" }
        require(header27.copyOfRange(0, 4).contentEquals("OggS".toByteArray(Charsets.US_ASCII))) {
            "Invalid Ogg capture pattern"
        }
        require(header27[4].toInt() == 0) { "Unsupported Ogg version" }
        val headerType = header27[5].toInt() and 0xff
        // Only flags 0x02 (BOS) and 0x04 (EOS) may be set. The continuation bit 0x01 and all
        // higher bits are rejected.
        require(headerType and 0xf8 == 0 && headerType and 0x01 == 0) { "Unsupported Ogg header flags" }
        val granule = longLe(header27, 6)
        // The granule is read as a signed 64-bit value, so one with the top bit set is negative
        // and rejected.
        require(granule >= 0) { "Invalid Ogg granule" }
        val serial = intLe(header27, 14)
        require(expectedSerial == null || serial == expectedSerial) { "Multiplexed Ogg streams are not allowed" }
        val sequence = intLe(header27, 18)
        // Sequence numbers must start at 0 and rise by one per page, so dropped or reordered pages
        // fail.
        require(sequence == expectedSequence) { "Non-contiguous Ogg sequence" }
        val segmentCount = header27[26].toInt() and 0xff
        require(segmentCount > 0) { "Invalid Ogg lacing table" }
        val laces = input.readNBytes(segmentCount)
        require(laces.size == segmentCount) { "Truncated Ogg lacing table" }
        var payloadSize = 0
        laces.forEachIndexed { index, rawValue ->
            val value = rawValue.toInt() and 0xff
            if (index < laces.lastIndex) {
                require(value == 255) { "Multiple Ogg packets per page are not allowed" }
            } else {
                require(value < 255) { "Continued Ogg packet is not allowed" }
            }
            payloadSize += value
        }
        val packet = input.readNBytes(payloadSize)
        require(packet.size == payloadSize) { "Truncated Ogg packet" }
        val rawSize = 27 + segmentCount + payloadSize
        require(rawSize <= MaxPageBytes) { "Oversized Ogg page" }
        // The CRC is computed over the reassembled page with its CRC field zeroed.
        val raw = ByteArray(rawSize)
        header27.copyInto(raw, 0)
        laces.copyInto(raw, 27)
        packet.copyInto(raw, 27 + segmentCount)
        // The stored CRC is compared as a signed Int, matching what oggCrc returns.
        val storedCrc = intLe(raw, 22)
        putIntLe(raw, 22, 0)
        require(oggCrc(raw) == storedCrc) { "Invalid Ogg CRC" }
        raw.fill(0)
        header27.fill(0)
        laces.fill(0)
        return ParsedPage(
            headerType = headerType,
            granule = granule,
            serial = serial,
            packet = packet,
            rawSize = rawSize,
        )
    }

    /**
     * Constructing the encoder writes the two header pages at once. Then call append for each
     * 960-sample frame, followed by exactly one call to finish or cancel.
     */
    class Encoder internal constructor(
        output: OutputStream,
        serial: Int,
    ) {
        private val opus = configuredEncoder()
        private val writer = OggWriter(BoundedOutputStream(output), serial)
        /**
         * The pre-skip is the encoder's lookahead, clamped into the 1..3840 range that parseHead
         * accepts.
         */
        private val preSkip = opus.lookahead.coerceIn(1, 3840)
        /**
         * Holds the latest encoded packet until the next append or finish writes it, so each page
         * goes out one call late.
         */
        private var pendingPacket: ByteArray? = null
        private var totalValidSamples = 0
        private var sourceFrameCount = 0
        private var finished = false

        init {
            writer.page(opusHead(preSkip), headerType = 2, granule = 0L)
            writer.page(opusTags(), headerType = 0, granule = 0L)
        }

        fun append(frame: ShortArray, validSamples: Int = frame.size) {
            check(!finished) { "Voice encoder is finished" }
            require(frame.size == FrameSamples && validSamples in 1..FrameSamples)
            // This runs before the pending packet is written or anything is encoded, so an
            // over-long append writes nothing.
            require(totalValidSamples + validSamples <= MaxDurationSamples) { "Voice duration exceeds bound" }

            pendingPacket?.let { previous ->
                writer.page(previous, headerType = 0, granule = preSkip.toLong() + totalValidSamples)
                previous.fill(0)
            }
            val encoded = ByteArray(MaxPacketBytes)
            // The whole frame is encoded, including any padding beyond validSamples, but only
            // validSamples advance the granule.
            val encodedBytes = opus.encode(frame, 0, FrameSamples, encoded, 0, encoded.size)
            require(encodedBytes in 1..MaxPacketBytes) { "Invalid Opus packet length" }
            pendingPacket = encoded.copyOf(encodedBytes)
            encoded.fill(0)

            totalValidSamples += validSamples
            sourceFrameCount += 1
            // Checked after the frame is encoded and counted. 30,000 source frames plus the tail
            // stay within MaxAudioPackets.
            require(sourceFrameCount <= MaxAudioPackets - 1) { "Too many source frames" }
        }

        fun finish(): VoiceOpusOggEncodeSummary {
            check(!finished) { "Voice encoder is finished" }
            // finished is set before the duration check, so a recording that is too short still
            // leaves the encoder closed to further calls.
            finished = true
            require(totalValidSamples in MinDurationSamples..MaxDurationSamples) { "Voice duration is outside bounds" }

            pendingPacket?.let { finalSource ->
                writer.page(finalSource, headerType = 0, granule = preSkip.toLong() + totalValidSamples)
                finalSource.fill(0)
            }
            pendingPacket = null
            // A silent tail packet carries the EOS flag at the same final
            // granule as the last source packet.
            val tail = ByteArray(MaxPacketBytes)
            // Decoding has to reach preSkip + duration samples. The source packets yield 960 each,
            // which is at least the duration, and this tail adds 960 more toward covering the
            // pre-skip.
            val tailBytes = opus.encode(ShortArray(FrameSamples), 0, FrameSamples, tail, 0, tail.size)
            require(tailBytes in 1..MaxPacketBytes) { "Invalid Opus tail packet length" }
            val tailPayload = tail.copyOf(tailBytes)
            writer.page(
                tailPayload,
                headerType = 4,
                granule = preSkip.toLong() + totalValidSamples,
            )
            tailPayload.fill(0)
            tail.fill(0)
            writer.flush()
            // byteCount counts every page written, including the two header pages.
            return VoiceOpusOggEncodeSummary(
                durationSamples = totalValidSamples,
                preSkip = preSkip,
                audioPacketCount = sourceFrameCount + 1,
                byteCount = writer.byteCount,
            )
        }

        /**
         * Stops further appends and wipes the pending packet without writing an EOS page. Pages
         * already written stay in the output, and the stream is not closed.
         */
        fun cancel() {
            if (!finished) {
                finished = true
                pendingPacket?.fill(0)
                pendingPacket = null
            }
        }
    }

    /**
     * Writes single-packet pages with sequence numbers rising from 0, matching what readPage
     * expects.
     */
    private class OggWriter(
        private val output: BoundedOutputStream,
        private val serial: Int,
    ) {
        private var sequence = 0

        val byteCount: Long get() = output.count

        fun page(packet: ByteArray, headerType: Int, granule: Long) {
            require(packet.size in 1..MaxPacketBytes)
            // There is one lace per 255 bytes plus a final lace below 255: 255 bytes become laces
            // 255,0 and 320 bytes become 255,65. The final short lace is what readPage needs to
            // see the packet as complete.
            val segments = packet.size / 255 + 1
            require(segments <= 255)
            val header = ByteArray(27 + segments)
            "OggS".toByteArray(Charsets.US_ASCII).copyInto(header, destinationOffset = 0)
            header[4] = 0
            header[5] = headerType.toByte()
            putLongLe(header, 6, granule)
            putIntLe(header, 14, serial)
            putIntLe(header, 18, sequence)
            sequence += 1
            header[26] = segments.toByte()
            var remaining = packet.size
            repeat(segments) { index ->
                val lace = minOf(255, remaining)
                header[27 + index] = lace.toByte()
                remaining -= lace
            }
            val page = ByteArray(header.size + packet.size)
            header.copyInto(page, destinationOffset = 0)
            packet.copyInto(page, destinationOffset = header.size)
            // The CRC is computed while its field is still zero from allocation, then written in
            // place.
            putIntLe(page, 22, oggCrc(page))
            output.write(page)
            page.fill(0)
            header.fill(0)
        }

        fun flush() = output.flush()
    }

    /**
     * Counts every byte passed through and throws before forwarding a write that would take the
     * total past 4 MiB. The inherited write(ByteArray) routes through the three-argument overload.
     */
    private class BoundedOutputStream(
        private val delegate: OutputStream,
    ) : OutputStream() {
        var count: Long = 0
            private set

        override fun write(value: Int) {
            require(count + 1L <= MaxPlaintextBytes) { "Ogg Opus plaintext exceeds bound" }
            delegate.write(value)
            count += 1
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            require(length >= 0 && count + length <= MaxPlaintextBytes) {
                "Ogg Opus plaintext exceeds bound"
            }
            delegate.write(bytes, offset, length)
            count += length.toLong()
        }

        override fun flush() = delegate.flush()
    }

    /**
     * Decodes each audio packet into a reused 960-sample buffer and trims the pre-skip and
     * anything past preSkip + duration. It forwards the kept slice to onPcm and accumulates 64 RMS
     * bins for the waveform.
     */
    private class DecoderAnalysis(
        private val preSkip: Int,
        private val durationSamples: Int,
        private val onPcm: (ShortArray, Int, Int) -> Unit,
    ) {
        private val decoder = OpusDecoder(SampleRate, 1)
        private val decoded = ShortArray(FrameSamples)
        private val sums = DoubleArray(64)
        private val counts = IntArray(64)
        /**
         * decodedClock counts decoded samples from the start of the stream, pre-skip included.
         * acceptedSamples counts only the forwarded ones.
         */
        private var decodedClock = 0L
        private var acceptedSamples = 0

        fun accept(packet: ByteArray) {
            val produced = decoder.decode(packet, 0, packet.size, decoded, 0, FrameSamples, false)
            require(produced == FrameSamples) { "voice.opus_ogg.v1 requires one 20 ms frame per packet" }
            val packetStart = decodedClock
            val acceptedStart = maxOf(packetStart, preSkip.toLong())
            // With preSkip 312, the first packet spans 0..960 and keeps 312..960, so start is 312
            // and count is 648. The packet crossing preSkip + duration is cut there, and later
            // packets keep nothing.
            val acceptedEnd = minOf(packetStart + produced.toLong(), preSkip + durationSamples.toLong())
            if (acceptedEnd > acceptedStart) {
                val start = (acceptedStart - packetStart).toInt()
                val count = (acceptedEnd - acceptedStart).toInt()
                for (offset in start until start + count) {
                    // Bin by accepted sample position so the waveform is deterministic.
                    val sample = decoded[offset].toInt()
                    // Each bin is duration / 64 samples wide, so 48,000 samples give bins of 750.
                    val timeBin = ((acceptedSamples.toLong() * 64L) / durationSamples).toInt()
                        .coerceIn(0, 63)
                    // Dividing by 32,767 maps the magnitude to 0..1, except -32,768, which comes
                    // out slightly above 1.
                    val normalized = abs(sample).toDouble() / Short.MAX_VALUE.toDouble()
                    sums[timeBin] += normalized * normalized
                    counts[timeBin] += 1
                    acceptedSamples += 1
                }
                // The slice stays valid only until the next accept call overwrites decoded.
                onPcm(decoded, start, count)
            }
            decodedClock += produced.toLong()
        }

        fun finish(): List<Float> {
            // Fails if the decoded packets did not reach preSkip + duration samples.
            require(acceptedSamples == durationSamples) { "Opus stream ended before final granule" }
            val rms = List(64) { index ->
                if (counts[index] == 0) 0f else sqrt(sums[index] / counts[index]).toFloat()
            }
            // The peak is floored at 0.0001, so silent input divides without error and every bar
            // comes out at the 0.045 floor.
            val peak = rms.maxOrNull()?.coerceAtLeast(0.0001f) ?: 0.0001f
            // Square-root scaling against the loudest bin maps into 0.045..1. A bin at the peak
            // gives 1, and one at a quarter of the peak gives 0.045 + 0.5 × 0.955 = 0.5225.
            val bars = rms.map { value ->
                (0.045f + sqrt((value / peak).coerceIn(0f, 1f).toDouble()).toFloat() * 0.955f)
                    .coerceIn(0.045f, 1f)
            }
            decoded.fill(0)
            return bars
        }
    }

    private data class ParsedPage(
        val headerType: Int,
        val granule: Long,
        val serial: Int,
        val packet: ByteArray,
        val rawSize: Int,
    )

    /**
     * Data-class equality compares all four fields, which the two-pass check in inspectAndDecode
     * relies on.
     */
    private data class ScanResult(
        val preSkip: Int,
        val durationSamples: Int,
        val audioPacketCount: Int,
        val contentSha256: String,
    )

    /**
     * A mono VOIP encoder targeting 32 kbit/s with constrained VBR, and with FEC and DTX off.
     */
    private fun configuredEncoder(): OpusEncoder =
        OpusEncoder(SampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            setBitrate(TargetBitrate)
            setUseVBR(true)
            setUseConstrainedVBR(true)
            setComplexity(8)
            setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
            setUseInbandFEC(false)
            setUseDTX(false)
            setPacketLossPercent(0)
        }

    /**
     * Accepts only a 19-byte OpusHead with version 1, one channel, a pre-skip of 1..3840, an input
     * rate of 48,000, output gain 0 and mapping family 0, and returns the pre-skip.
     */
    private fun parseHead(packet: ByteArray): Int {
        require(packet.size == 19 && packet.copyOfRange(0, 8).contentEquals("OpusHead".toByteArray(Charsets.US_ASCII)))
        require(packet[8].toInt() == 1 && packet[9].toInt() == 1) { "Unsupported OpusHead" }
        val skip = shortLe(packet, 10)
        require(skip in 1..3840)
        require(intLe(packet, 12) == SampleRate)
        require(shortLe(packet, 16) == 0 && packet[18].toInt() == 0) { "Unsupported Opus mapping or gain" }
        return skip
    }

    /**
     * The layout is the magic, a 4-byte vendor length, the vendor string and a 4-byte comment
     * count. The vendor must be 0..64 bytes and equal Vendor, the comment count must be zero, and
     * no bytes may follow.
     */
    private fun parseTags(packet: ByteArray) {
        require(packet.size >= 16 && packet.copyOfRange(0, 8).contentEquals("OpusTags".toByteArray(Charsets.US_ASCII)))
        val vendorSize = intLe(packet, 8)
        require(vendorSize in 0..64 && packet.size == 16 + vendorSize)
        require(intLe(packet, 12 + vendorSize) == 0) { "Opus comments are not allowed" }
        require(String(packet.copyOfRange(12, 12 + vendorSize), Charsets.UTF_8) == Vendor) {
            "Unexpected OpusTags vendor"
        }
    }

    /**
     * Writes the same little-endian fields that parseHead checks.
     */
    private fun opusHead(preSkip: Int): ByteArray = ByteArray(19).also {
        "OpusHead".toByteArray(Charsets.US_ASCII).copyInto(it, destinationOffset = 0)
        it[8] = 1
        it[9] = 1
        putShortLe(it, 10, preSkip)
        putIntLe(it, 12, SampleRate)
        putShortLe(it, 16, 0)
        it[18] = 0
    }

    private fun opusTags(): ByteArray {
        val vendor = Vendor.toByteArray(Charsets.UTF_8)
        return ByteArray(16 + vendor.size).also {
            "OpusTags".toByteArray(Charsets.US_ASCII).copyInto(it, destinationOffset = 0)
            putIntLe(it, 8, vendor.size)
            vendor.copyInto(it, destinationOffset = 12)
            putIntLe(it, 12 + vendor.size, 0)
        }
    }

    /**
     * This is the Ogg page checksum: CRC-32 with polynomial 0x04c11db7, processed most significant
     * bit first, starting from 0 with no final inversion.
     */
    internal fun oggCrc(bytes: ByteArray): Int {
        var value = 0
        bytes.forEach { item ->
            value = value xor ((item.toInt() and 0xff) shl 24)
            repeat(8) {
                value = if (value and (1 shl 31) != 0) {
                    (value shl 1) xor 0x04c11db7
                } else {
                    value shl 1
                }
            }
        }
        return value
    }

    private fun putShortLe(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = value.toByte()
        bytes[offset + 1] = (value ushr 8).toByte()
    }

    internal fun putIntLe(bytes: ByteArray, offset: Int, value: Int) {
        repeat(4) { bytes[offset + it] = (value ushr (it * 8)).toByte() }
    }

    private fun putLongLe(bytes: ByteArray, offset: Int, value: Long) {
        repeat(8) { bytes[offset + it] = (value ushr (it * 8)).toByte() }
    }

    /**
     * Unsigned 16-bit little-endian read, giving 0..65535.
     */
    private fun shortLe(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    /**
     * Little-endian 32-bit read. The result is signed, so values of 2^31 and above come out
     * negative.
     */
    internal fun intLe(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)

    private fun longLe(bytes: ByteArray, offset: Int): Long =
        (0 until 8).fold(0L) { value, byteIndex ->
            value or ((bytes[offset + byteIndex].toLong() and 0xffL) shl (byteIndex * 8))
        }
}

internal const val VOICE_OPUS_OGG_PROFILE_V1 = "voice.opus_ogg.v1"
