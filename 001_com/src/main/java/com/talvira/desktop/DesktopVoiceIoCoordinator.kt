package com.talvira.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.security.MessageDigest
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.Mixer
import kotlin.math.sin
import kotlin.math.sqrt

private const val MaxEnumeratedAudioDevices = 64

internal const val DESKTOP_AUDIO_DEVICE_FAST_POLL_MILLIS = 2_000L
internal const val DESKTOP_AUDIO_DEVICE_STABLE_POLL_MILLIS = 30_000L
internal const val DESKTOP_AUDIO_DEVICE_FAST_STABLE_SAMPLES = 3
internal const val SystemDefaultAudioDeviceKey = "system-default"
private const val CaptureCleanupError =
    "Не удалось освободить устройство записи; закройте приложение перед повторной попыткой"

private fun defaultSnapshot(): DesktopAudioDeviceSnapshot =
    DesktopAudioDeviceSnapshot(
        captureDevices = listOf(
            defaultDevice(DesktopAudioDeviceKind.Capture),
        ),
        playbackDevices = listOf(
            defaultDevice(DesktopAudioDeviceKind.Playback),
        ),
    )

private fun defaultDevice(kind: DesktopAudioDeviceKind): DesktopAudioDevice =
    DesktopAudioDevice(
        SystemDefaultAudioDeviceKey,
        "Системный по умолчанию",
        kind,
        isDefault = true,
    )

private fun stableAudioKey(
    kind: DesktopAudioDeviceKind,
    info: Mixer.Info,
): String {
    // The NUL separator keeps field boundaries apart, so names "ab"+"c" and "a"+"bc" hash
    // differently.
    val descriptor = listOf(kind.name, info.name, info.vendor, info.description, info.version)
        .joinToString("\u0000")
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(descriptor.toByteArray(StandardCharsets.UTF_8))
    // The first 16 digest bytes become 32 lowercase hex characters, so every key is "local-" plus
    // 32 characters.
    return "local-" + digest.take(16).joinToString("") { "%02x".format(it) }
}

private const val VoiceDraftPlaybackPrefix = "voice-draft:"
/**
 * The ID must start with a letter or digit and be 8 to 78 characters long.
 */
private val VoiceDraftCommandIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,77}$")

fun voiceDraftPlaybackId(commandId: String): String {
    require(VoiceDraftCommandIdPattern.matches(commandId)) { "Voice draft operation ID is invalid" }
    return VoiceDraftPlaybackPrefix + commandId
}

/**
 * Returns null instead of throwing when the draft, its commandId, or the pattern match is missing.
 */
internal fun voiceDraftPlaybackIdOrNull(draft: DesktopVoiceDraft?): String? =
    draft?.commandId
        ?.takeIf { it.matches(VoiceDraftCommandIdPattern) }
        ?.let { VoiceDraftPlaybackPrefix + it }

/**
 * Checks only the prefix, not whether the rest is a valid ID.
 */
fun isVoiceDraftPlaybackId(value: String): Boolean = value.startsWith(VoiceDraftPlaybackPrefix)

internal fun desktopVoiceCaptureStartError(error: Throwable): String = when (error) {
    is SecurityException ->
        "Доступ к микрофону запрещён настройками конфиденциальности Windows"
    is LineUnavailableException ->
        "Микрофон занят другим приложением или отключён"
    is IllegalArgumentException ->
        "Выбранный микрофон недоступен"
    else -> "Не удалось начать запись"
}

/** Short C-major arpeggio rendered as 16-bit little-endian mono PCM. */
fun buildPianoTestPcm(sampleRate: Int = 16_000): ByteArray {
    require(sampleRate in 8_000..96_000)
    val frequencies = doubleArrayOf(261.63, 329.63, 392.0, 523.25, 392.0, 261.63)
    // Each note lasts half a second. At 16000 Hz that is 6 × 8000 = 48000 samples, or 96000 bytes.
    val noteSamples = sampleRate / 2
    val total = frequencies.size * noteSamples
    val output = ByteBuffer.allocate(total * 2).order(ByteOrder.LITTLE_ENDIAN)
    frequencies.forEach { frequency ->
        repeat(noteSamples) { index ->
            val position = index.toDouble() / noteSamples.toDouble()
            // The attack ramps up over 18 ms, and the release fades the final 14% of each note.
            val attack = (index.toDouble() / (sampleRate * 0.018)).coerceIn(0.0, 1.0)
            val release = ((1.0 - position) / 0.14).coerceIn(0.0, 1.0)
            val decay = (1.0 - (position * 0.62)).coerceAtLeast(0.28)
            val phase = 2.0 * Math.PI * frequency * index.toDouble() / sampleRate.toDouble()
            val tone = sin(phase) + 0.42 * sin(phase * 2.0) + 0.16 * sin(phase * 3.0)
            val sample = (tone * 7_200.0 * attack * release * decay).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            output.putShort(sample)
        }
    }
    return output.array()
}

private fun ByteArray.pcmLevel(length: Int): Float {
    if (length < 2) return 0f
    var sum = 0.0
    var samples = 0
    var i = 0
    while (i < length - 1) {
        // Little-endian: the high byte comes from i+1 and the low byte is masked. toShort restores
        // the sign. A trailing odd byte is skipped.
        val value = ((this[i + 1].toInt() shl 8) or (this[i].toInt() and 0xFF)).toShort().toInt()
        sum += value.toDouble() * value
        samples++
        i += 2
    }
    // RMS relative to full scale, so a constant 16384 gives 0.5.
    return (sqrt(sum / samples.coerceAtLeast(1)) / 32_768.0).coerceIn(0.0, 1.0).toFloat()
}

private fun ShortArray.pcmLevel(length: Int = size): Float {
    // Clamping keeps an oversized length from indexing past the array.
    val accepted = length.coerceIn(0, size)
    if (accepted == 0) return 0f
    var sum = 0.0
    var index = 0
    while (index < accepted) {
        val value = this[index].toDouble()
        sum += value * value
        index++
    }
    return (sqrt(sum / accepted) / 32_768.0).coerceIn(0.0, 1.0).toFloat()
}

internal fun manualMicrophoneGain(percent: Int): Float {
    val clamped = percent.coerceIn(0, 100)
    return if (clamped <= 50) {
        // Maps 0 to 0.5, 50 to 1.0, 75 to 2.0 and 100 to 3.0.
        0.5f + clamped / 100f
    } else {
        1.0f + (clamped - 50) / 25f
    }
}

private fun Path.ownerOnly() {
    val view = Files.getFileAttributeView(this, AclFileAttributeView::class.java)
        ?: throw IllegalStateException("Windows ACL support is unavailable for local voice data")
    // Replaces the whole ACL with one entry granting the owner every permission.
    view.acl = listOf(
        AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(view.owner)
            .setPermissions(AclEntryPermission.entries.toSet())
            .build(),
    )
}

private fun defaultVoiceRoot(): Path {
    // Falls back to user.home when LOCALAPPDATA is unset.
    val base = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
    return Path.of(base, "TalviRa")
}
