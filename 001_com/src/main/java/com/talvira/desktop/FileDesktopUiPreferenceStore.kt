/*
 * Persists UI preferences as a text file of key=value lines, each value being UTF-8 text in
 * unpadded URL-safe Base64. Two schemas exist: an unbound one, and one tied to a channel id and
 * binding hash. load uses decode, which checks the schema, the exact key set and the binding
 * before it builds sanitized preferences. save calls load first so that it refuses to replace a
 * file it cannot open, then writes a temporary sibling and moves it over the target.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.DesktopStorageBinding
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Base64

/**
 * Keeps theme, contact pane width, message text size and dictation language in one line-based file
 * (key=unpadded URL Base64), optionally bound to a storage channel, like the audio preference file.
 */
internal class FileDesktopUiPreferenceStore(
    private val file: Path,
    private val storageBinding: DesktopStorageBinding? = null,
) : DesktopUiPreferenceStore {
    override fun load(): DesktopUiPreferences {
        // A missing file is not an error; defaults come back whether or not a binding is set.
        if (!Files.exists(file)) return DesktopUiPreferences()
        return try {
            require(Files.isRegularFile(file)) { "UI preference path is not a regular file" }
            decode(Files.readAllLines(file, StandardCharsets.UTF_8))
        } catch (cause: DesktopUiPreferenceStorageException) {
            throw cause
        } catch (cause: Exception) {
            // Unbound corrupt content falls back to defaults; bound data is never silently reset.
            if (storageBinding != null) {
                throw DesktopUiPreferenceStorageException("Bound UI preferences are invalid", cause)
            }
            DesktopUiPreferences()
        }
    }

    override fun save(value: DesktopUiPreferences) {
        // The existing file is decoded first, so a file of another binding, or a corrupt bound file,
        // is never overwritten.
        load()
        val sanitized = value.sanitized()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun line(key: String, text: String) =
            "$key=${encoder.encodeToString(text.toByteArray(StandardCharsets.UTF_8))}\n"
        val text = buildString {
            if (storageBinding == null) {
                append(line("version", UnboundVersion))
            } else {
                append(line("version", BoundVersion))
                append(line("network_channel_id", storageBinding.channelId))
                append(line("storage_binding_sha256", storageBinding.bindingSha256))
            }
            append(line("theme_mode", sanitized.themeMode.name))
            append(line("contact_pane_width_dp", sanitized.contactPaneWidthDp.toString()))
            append(line("message_text_scale", sanitized.messageTextScale.name))
            append(line("dictation_language", sanitized.dictationLanguage.name))
        }
        // A fixed sibling name in the same directory; for example, a file named prefs gives
        // prefs.tmp.
        val temporary = file.resolveSibling("${file.fileName}.tmp")
        try {
            Files.createDirectories(file.toAbsolutePath().parent)
            Files.writeString(
                temporary,
                text,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
            )
            // Restricted before the move, so the final path never holds a file with wider access.
            temporary.ownerOnly()
            // With ATOMIC_MOVE the target is replaced in one step. Where the file system cannot
            // move atomically, Files.move throws and the error is wrapped below.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (cause: Exception) {
            throw DesktopUiPreferenceStorageException("Unable to save UI preferences", cause)
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // leftover from a failed write.
            Files.deleteIfExists(temporary)
        }
    }

    override fun clear() {
        try {
            Files.deleteIfExists(file)
        } catch (cause: Exception) {
            throw DesktopUiPreferenceStorageException("Unable to clear UI preferences", cause)
        }
    }

    private fun decode(lines: List<String>): DesktopUiPreferences {
        val values = LinkedHashMap<String, String>()
        // Every line must hold exactly one '=' after a non-empty key. A blank line or a padded
        // value fails the require, which load turns into defaults or a storage exception.
        lines.forEach { line ->
            val separator = line.indexOf('=')
            require(separator > 0 && separator == line.lastIndexOf('='))
            val raw = String(Base64.getUrlDecoder().decode(line.substring(separator + 1)), StandardCharsets.UTF_8)
            // putIfAbsent returns the earlier value when a key repeats, so duplicate keys are
            // rejected.
            require(values.putIfAbsent(line.substring(0, separator), raw) == null)
        }
        when (values["version"]) {
            UnboundVersion -> {
                if (storageBinding != null) {
                    throw DesktopUiPreferenceStorageException("Unbound UI preferences cannot be opened in a bound channel")
                }
                // The key set must match exactly: a missing or extra key fails.
                require(values.keys == setOf("version") + FieldKeys)
            }
            BoundVersion -> {
                val expected = storageBinding
                    ?: throw DesktopUiPreferenceStorageException("Bound UI preferences require their exact channel binding")
                require(values.keys == setOf("version", "network_channel_id", "storage_binding_sha256") + FieldKeys)
                // Both fields must equal the expected binding, so a file from another channel is
                // refused on load and, through save's call to load, never overwritten.
                if (
                    values["network_channel_id"] != expected.channelId ||
                    values["storage_binding_sha256"] != expected.bindingSha256
                ) {
                    throw DesktopUiPreferenceStorageException("UI preference channel binding mismatch")
                }
            }
            else -> throw DesktopUiPreferenceStorageException("Unsupported UI preference schema")
        }
        // Unknown enum names or a non-numeric width throw here, and load's catch handles them.
        return DesktopUiPreferences(
            themeMode = DesktopThemeMode.valueOf(values.getValue("theme_mode")),
            contactPaneWidthDp = values.getValue("contact_pane_width_dp").toFloat(),
            messageTextScale = DesktopMessageTextScale.valueOf(values.getValue("message_text_scale")),
            dictationLanguage = DesktopDictationLanguage.valueOf(values.getValue("dictation_language")),
        ).sanitized()
    }

    private companion object {
        /**
         * Version 1 files carry only the four field keys; version 2 adds the channel id and
         * binding hash.
         */
        const val UnboundVersion = "1"
        const val BoundVersion = "2"
        val FieldKeys = setOf("theme_mode", "contact_pane_width_dp", "message_text_scale", "dictation_language")
    }
}
