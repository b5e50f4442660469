/*
 * Keeps the updater's durable state (installed release sequence and version, highest accepted
 * manifest sequence, highest release ever installed) in one small JSON file. Every call re-reads
 * the file through loadStored instead of caching it. The file must be canonical JSON, with at most
 * one extra trailing newline, and have exactly the expected keys. acceptManifestSequence and
 * reconcileInstalledRelease validate a change against the stored values and then replace the file
 * atomically. The public methods that read or write the file are @Synchronized, so they are
 * serialized per instance.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Files
import java.nio.file.Path

/**
 * initial is returned whenever the file is absent, and failpoint is invoked only around the
 * manifest-watermark replace.
 */
class WindowsUpdaterStateStore(
    private val path: Path = defaultPath(),
    private val initial: WindowsUpdaterState = WindowsUpdaterState(
        currentInstalledReleaseSequence = 1,
        currentInstalledVersion = "0.1.0",
        highestAcceptedManifestSequence = 0,
        highestEverInstalledReleaseSequence = 1,
    ),
    private val failpoint: (WindowsUpdaterStateFailpoint) -> Unit = {},
) {
    @Synchronized
    fun load(): WindowsUpdaterState = loadStored().state

    // Returns the parsed state together with a flag that tells callers the on-disk bytes differ
    // from the canonical encoding.
    private fun loadStored(): LoadedState {
        if (!Files.isRegularFile(path)) return LoadedState(initial, requiresCanonicalRewrite = false)
        val length = Files.size(path)
        // An empty file fails here too, because 0 lies outside 1..MaxBytes.
        require(length in 1..MaxBytes.toLong()) { "Updater state exceeds its bound" }
        val bytes = Files.readAllBytes(path)
        val parsed = WindowsUpdateCanonicalJson.parse(bytes, MaxBytes)
        val canonical = WindowsUpdateCanonicalJson.canonicalBytes(parsed)
        // A single trailing newline is tolerated, but the file is then rewritten in canonical form.
        val requiresCanonicalRewrite = when {
            bytes.contentEquals(canonical) -> false
            // Example: if canonical is 120 bytes and the file is 121 bytes ending in '\n', the
            // first 120 bytes must equal canonical, and the rewrite flag is set.
            bytes.size == canonical.size + 1 &&
                bytes.last() == '\n'.code.toByte() &&
                bytes.copyOf(bytes.lastIndex).contentEquals(canonical) -> true

            else -> throw IllegalArgumentException("Updater state is not canonical")
        }
        val values = parsed.asObject("updater state")
        // The key set is checked against StateKeys, so a present schema_version is guaranteed
        // before it is compared below.
        values.requireExactKeys(StateKeys)
        val state = WindowsUpdaterState(
            currentInstalledReleaseSequence =
                values.requiredLong("current_installed_release_sequence"),
            currentInstalledVersion = values.requiredString(
                "current_installed_version",
                maxUtf8Bytes = 32,
            ),
            highestAcceptedManifestSequence =
                values.requiredLong("highest_accepted_manifest_sequence"),
            highestEverInstalledReleaseSequence =
                values.requiredLong("highest_ever_installed_release_sequence"),
        )
        // The schema check runs after the state is built, so a file with a wrong schema_version
        // still throws before any state is returned.
        require(values.requiredLong("schema_version") == 1L) {
            "Unknown updater state schema"
        }
        return LoadedState(state, requiresCanonicalRewrite)
    }

    @Synchronized
    fun acceptManifestSequence(sequence: Long): WindowsUpdaterState {
        val current = loadStored().state
        // The watermark strictly increases. With a stored value of 5, sequence 5 is rejected as a
        // replay and 6 is accepted.
        require(sequence > current.highestAcceptedManifestSequence) {
            "Manifest replay or downgrade rejected"
        }
        val next = current.copy(highestAcceptedManifestSequence = sequence)
        // Only this write path triggers the before and after replace failpoints.
        WindowsUpdatePrivateFiles.writeAtomic(
            target = path,
            bytes = encode(next),
            onBeforeReplace = { failpoint(WindowsUpdaterStateFailpoint.BeforeWatermarkReplace) },
            onAfterReplace = { failpoint(WindowsUpdaterStateFailpoint.AfterWatermarkReplace) },
        )
        return next
    }

    @Synchronized
    fun reconcileInstalledRelease(sequence: Long, version: String): WindowsUpdaterState {
        require(sequence > 0) { "Installed release sequence must be positive" }
        require(version.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+"""))) {
            "Installed release version is invalid"
        }
        val loaded = loadStored()
        val current = loaded.state
        // A sequence equal to the current one must carry the same version, while a different
        // sequence may carry any version, including a lower one.
        require(sequence != current.currentInstalledReleaseSequence ||
            version == current.currentInstalledVersion) {
            "Installed release identity conflicts with the durable updater state"
        }
        // Example: current 3 at "1.2.0" with highest-ever 4, then reconcile(2, "1.1.0"), gives
        // current 2 at "1.1.0" and highest-ever still 4.
        val next = current.copy(
            currentInstalledReleaseSequence = sequence,
            currentInstalledVersion = version,
            highestEverInstalledReleaseSequence =
                maxOf(current.highestEverInstalledReleaseSequence, sequence),
        )
        // Persist when the file is missing, non-canonical, or the state changed.
        if (!Files.isRegularFile(path) || loaded.requiresCanonicalRewrite || next != current) {
            // This write passes no failpoint callbacks.
            WindowsUpdatePrivateFiles.writeAtomic(path, encode(next))
        }
        return next
    }

    fun path(): Path = path

    // The output always has schema_version 1 and the five StateKeys, in canonical form, so
    // loadStored reads it back with no rewrite flag.
    private fun encode(state: WindowsUpdaterState): ByteArray =
        WindowsUpdateCanonicalJson.canonicalBytes(
            UpdateJsonValue.ObjectValue(
                mapOf(
                    "schema_version" to UpdateJsonValue.NumberValue("1"),
                    "current_installed_release_sequence" to UpdateJsonValue.NumberValue(
                        state.currentInstalledReleaseSequence.toString(),
                    ),
                    "current_installed_version" to
                        UpdateJsonValue.StringValue(state.currentInstalledVersion),
                    "highest_accepted_manifest_sequence" to UpdateJsonValue.NumberValue(
                        state.highestAcceptedManifestSequence.toString(),
                    ),
                    "highest_ever_installed_release_sequence" to UpdateJsonValue.NumberValue(
                        state.highestEverInstalledReleaseSequence.toString(),
                    ),
                ),
            ),
        )

    companion object {
        // Bounds both the file size check and the parser input.
        const val MaxBytes = 8192

        // Throws IllegalStateException when LOCALAPPDATA is unset or blank.
        fun defaultPath(): Path {
            val base = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                ?: error("LOCALAPPDATA is unavailable")
            return Path.of(base, "TalviRa", "updater", "state.v1.json")
        }
        private val StateKeys = setOf(
            "schema_version",
            "current_installed_release_sequence",
            "current_installed_version",
            "highest_accepted_manifest_sequence",
            "highest_ever_installed_release_sequence",
        )
    }

    private data class LoadedState(
        val state: WindowsUpdaterState,
        val requiresCanonicalRewrite: Boolean,
    )
}
