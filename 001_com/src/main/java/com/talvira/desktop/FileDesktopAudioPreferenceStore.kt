/*
 * Loads and saves audio device choices and microphone sensitivity as a key=value text file whose
 * values are URL-safe Base64 without padding. An unbound store writes schema version 3. A bound
 * store writes version 4 and also records the channel id and binding hash, which decode compares
 * on every read. Save decodes the existing file before replacing it, so a file that belongs to
 * another binding is never overwritten.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.DesktopStorageBinding
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Base64

/** Persists audio device keys and microphone sensitivity, optionally bound to a storage channel. */
internal class FileDesktopAudioPreferenceStore(
    private val file: Path,
    private val storageBinding: DesktopStorageBinding? = null,
) : DesktopAudioPreferenceStore {
    override fun load(): DesktopAudioPreferences {
        // A missing file is not an error in either mode and yields default preferences.
        if (!Files.exists(file)) return DesktopAudioPreferences()
        // Something other than a regular file at the path, such as a directory, is fatal only when
        // bound.
        if (!Files.isRegularFile(file)) {
            if (storageBinding != null) {
                throw DesktopAudioPreferenceStorageException("Bound audio preference path is not a regular file")
            }
            return DesktopAudioPreferences()
        }
        return try {
            decode(Files.readAllLines(file, StandardCharsets.UTF_8))
        } catch (cause: DesktopAudioPreferenceStorageException) {
            throw cause
        } catch (cause: Exception) {
            if (storageBinding != null) {
                throw DesktopAudioPreferenceStorageException(
                    "Bound audio preferences are invalid",
                    cause,
                )
            }
            DesktopAudioPreferences()
        }
    }

    override fun save(value: DesktopAudioPreferences) {
        // Invalid device keys are rejected with IllegalArgumentException before anything on disk
        // is touched.
        require(validKey(value.captureKey) && validKey(value.playbackKey))
        // A file from another channel binding, or a bound file seen by an unbound store, aborts
        // the save here. A corrupt file is overwritten only when the store is unbound.
        if (Files.exists(file)) {
            try {
                decode(Files.readAllLines(file, StandardCharsets.UTF_8))
            } catch (cause: DesktopAudioPreferenceStorageException) {
                throw cause
            } catch (cause: Exception) {
                if (storageBinding != null) {
                    throw DesktopAudioPreferenceStorageException(
                        "Bound audio preferences are invalid",
                        cause,
                    )
                }
            }
        }
        Files.createDirectories(file.parent)
        // The temporary file sits next to the target, so the atomic move below stays in one
        // directory.
        val temporary = file.resolveSibling("${file.fileName}.tmp")
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val sanitizedSensitivity = value.microphoneSensitivity.sanitized()
        val sensitivityLines =
            "sensitivity_mode=${encoder.encodeToString(sanitizedSensitivity.mode.name.toByteArray(StandardCharsets.UTF_8))}\n" +
                "manual_sensitivity_percent=${encoder.encodeToString(sanitizedSensitivity.manualPercent.toString().toByteArray(StandardCharsets.UTF_8))}\n"
        // Only versions 3 and 4 are written, so a file read under a legacy version gets the
        // current layout on its next save.
        val text = if (storageBinding == null) {
            "version=${encoder.encodeToString(CurrentUnboundVersion.toByteArray(StandardCharsets.UTF_8))}\n" +
                "capture=${encoder.encodeToString(value.captureKey.toByteArray(StandardCharsets.UTF_8))}\n" +
                "playback=${encoder.encodeToString(value.playbackKey.toByteArray(StandardCharsets.UTF_8))}\n" +
                sensitivityLines
        } else {
            "version=${encoder.encodeToString(CurrentBoundVersion.toByteArray(StandardCharsets.UTF_8))}\n" +
                "network_channel_id=${encoder.encodeToString(storageBinding.channelId.toByteArray(StandardCharsets.UTF_8))}\n" +
                "storage_binding_sha256=${encoder.encodeToString(storageBinding.bindingSha256.toByteArray(StandardCharsets.UTF_8))}\n" +
                "capture=${encoder.encodeToString(value.captureKey.toByteArray(StandardCharsets.UTF_8))}\n" +
                "playback=${encoder.encodeToString(value.playbackKey.toByteArray(StandardCharsets.UTF_8))}\n" +
                sensitivityLines
        }
        Files.writeString(
            temporary,
            text,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        // Permissions are narrowed with ownerOnly before the move, so the file is already
        // restricted when it replaces the target.
        temporary.ownerOnly()
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun decode(lines: List<String>): DesktopAudioPreferences {
        val values = LinkedHashMap<String, String>()
        lines.forEach { line ->
            val separator = line.indexOf('=')
            // Each line needs exactly one '=' after a non-empty key, because unpadded URL-safe
            // Base64 never contains '='. A blank line fails here too.
            require(separator > 0 && separator == line.lastIndexOf('='))
            val key = line.substring(0, separator)
            val raw = line.substring(separator + 1)
            // putIfAbsent returns the earlier value for a repeated key, so duplicates are
            // rejected.
            require(values.putIfAbsent(key, decodeValue(raw)) == null)
        }
        // An empty file or one without a version line reaches the else branch, which throws a
        // storage exception even for an unbound store.
        when (values["version"]) {
            LegacyUnboundVersion -> {
                if (storageBinding != null) {
                    throw DesktopAudioPreferenceStorageException(
                        "Unbound audio preferences cannot be opened in a bound channel",
                    )
                }
                // Key sets must match exactly. A missing or extra key fails require, and the
                // caller handles it as malformed input.
                require(values.keys == setOf("version", "capture", "playback"))
            }

            CurrentUnboundVersion -> {
                if (storageBinding != null) {
                    throw DesktopAudioPreferenceStorageException(
                        "Unbound audio preferences cannot be opened in a bound channel",
                    )
                }
                require(
                    values.keys == setOf(
                        "version",
                        "capture",
                        "playback",
                        "sensitivity_mode",
                        "manual_sensitivity_percent",
                    ),
                )
            }

            LegacyBoundVersion -> {
                val expectedBinding = storageBinding
                    ?: throw DesktopAudioPreferenceStorageException(
                        "Bound audio preferences require their exact channel binding",
                    )
                require(
                    values.keys == setOf(
                        "version",
                        "network_channel_id",
                        "storage_binding_sha256",
                        "capture",
                        "playback",
                    ),
                )
                // The stored channel id and binding hash are compared, after Base64 decoding, with
                // the binding this store was built with.
                if (
                    values["network_channel_id"] != expectedBinding.channelId ||
                    values["storage_binding_sha256"] != expectedBinding.bindingSha256
                ) {
                    throw DesktopAudioPreferenceStorageException(
                        "Audio preference channel binding mismatch",
                    )
                }
            }

            CurrentBoundVersion -> {
                val expectedBinding = storageBinding
                    ?: throw DesktopAudioPreferenceStorageException(
                        "Bound audio preferences require their exact channel binding",
                    )
                require(
                    values.keys == setOf(
                        "version",
                        "network_channel_id",
                        "storage_binding_sha256",
                        "capture",
                        "playback",
                        "sensitivity_mode",
                        "manual_sensitivity_percent",
                    ),
                )
                if (
                    values["network_channel_id"] != expectedBinding.channelId ||
                    values["storage_binding_sha256"] != expectedBinding.bindingSha256
                ) {
                    throw DesktopAudioPreferenceStorageException(
                        "Audio preference channel binding mismatch",
                    )
                }
            }

            else -> throw DesktopAudioPreferenceStorageException("Unsupported audio preference schema")
        }
        val capture = values.getValue("capture")
        val playback = values.getValue("playback")
        require(validKey(capture) && validKey(playback))
        // Versions 1 and 2 carry no sensitivity keys and get the default sensitivity. Versions 3
        // and 4 are guaranteed both keys by the key-set checks above.
        val sensitivity = if (values["sensitivity_mode"] == null) {
            DesktopMicrophoneSensitivity()
        } else {
            // An unknown mode name or a non-numeric percent throws from valueOf or toInt, and a
            // percent outside 0..100 fails require. For example, 100 is kept and 101 is rejected.
            DesktopMicrophoneSensitivity(
                DesktopMicrophoneSensitivityMode.valueOf(values.getValue("sensitivity_mode")),
                values.getValue("manual_sensitivity_percent").toInt(),
            ).also { require(it.manualPercent in 0..100) }
        }
        return DesktopAudioPreferences(capture, playback, sensitivity)
    }

    /**
     * Uses the URL-safe decoder to match the encoder in save, and it accepts input without
     * padding.
     */
    private fun decodeValue(value: String): String =
        String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8)

    /**
     * Accepts the literal system-default, or local- followed by exactly 32 lowercase hex digits.
     * matches needs the whole string to fit, so uppercase digits or a 31-digit suffix fail.
     */
    private fun validKey(value: String) =
        value == "system-default" || Regex("local-[a-f0-9]{32}").matches(value)

    /**
     * Versions 1 and 3 are unbound and 2 and 4 are bound. The later version of each pair adds the
     * two sensitivity keys.
     */
    private companion object {
        const val LegacyUnboundVersion = "1"
        const val LegacyBoundVersion = "2"
        const val CurrentUnboundVersion = "3"
        const val CurrentBoundVersion = "4"
    }
}
