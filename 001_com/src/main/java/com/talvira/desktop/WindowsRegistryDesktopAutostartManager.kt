/*
 * Keeps a Windows per-user autostart entry in step with the running executable by writing a
 * command under the Run key and a matching enabled flag under the StartupApproved Run key. Enabled
 * state comes from registrationEnabled, which needs a value whose command names this executable
 * (or the legacy executable beside it) and which StartupApproved does not switch off. Every write
 * path removes entries under LEGACY_RUN_VALUE, so only RUN_VALUE remains. All registry access goes
 * through the injected WindowsAutostartRegistry, and discover decides whether this manager or
 * UnsupportedDesktopAutostartManager is used.
 */
package com.talvira.desktop

import java.nio.file.Files
import java.nio.file.Path

class WindowsRegistryDesktopAutostartManager(
    private val executable: Path,
    private val registry: WindowsAutostartRegistry = JnaWindowsAutostartRegistry,
) : DesktopAutostartManager {
    override val supported: Boolean = true

    /**
     * True when either the current or the legacy value name is registered and active, so a
     * registration written under the old name still reports as enabled before it is migrated.
     */
    override fun isEnabled(): Boolean =
        registrationEnabled(RUN_VALUE) || registrationEnabled(LEGACY_RUN_VALUE)

    /**
     * Rewrites only an existing active registration, never creating one. For example, an entry
     * under LEGACY_RUN_VALUE holding the unqualified command is replaced by RUN_VALUE holding the
     * canonical command with the autostart argument.
     */
    override fun reconcileIfEnabled() {
        if (!isEnabled()) return
        writeEnabledRegistration()
    }

    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            writeEnabledRegistration()
            // Re-reads through registrationEnabled, so a write that did not stick throws
            // IllegalStateException instead of returning silently.
            check(isEnabled()) { "Windows autostart registration did not persist" }
        } else {
            // Disabling clears both names under both keys, so neither a current nor a legacy entry
            // can re-enable autostart.
            deleteIfPresent(RUN_KEY, RUN_VALUE)
            deleteIfPresent(STARTUP_APPROVED_RUN_KEY, RUN_VALUE)
            deleteIfPresent(RUN_KEY, LEGACY_RUN_VALUE)
            deleteIfPresent(STARTUP_APPROVED_RUN_KEY, LEGACY_RUN_VALUE)
        }
    }

    private fun writeEnabledRegistration() {
        registry.writeString(RUN_KEY, RUN_VALUE, canonicalCommand())
        // A copy is passed so the registry implementation can never alter the shared constant
        // array.
        registry.writeBinary(STARTUP_APPROVED_RUN_KEY, RUN_VALUE, STARTUP_APPROVED_ENABLED_VALUE.copyOf())
        // The legacy entries are removed only after the new ones are written, so a failure part
        // way still leaves one registration in place.
        deleteIfPresent(RUN_KEY, LEGACY_RUN_VALUE)
        deleteIfPresent(STARTUP_APPROVED_RUN_KEY, LEGACY_RUN_VALUE)
    }

    private fun registrationEnabled(name: String): Boolean {
        if (!registry.valueExists(RUN_KEY, name)) return false
        if (!isRecognizedCommand(registry.readString(RUN_KEY, name))) return false
        // Without a StartupApproved entry the Run value is active; otherwise its first byte holds the state.
        if (!registry.valueExists(STARTUP_APPROVED_RUN_KEY, name)) return true
        val bytes = registry.readBinary(STARTUP_APPROVED_RUN_KEY, name)
        // An empty StartupApproved value counts as disabled. A first byte of 0x02 means enabled,
        // and any other byte means disabled.
        return bytes.isNotEmpty() && bytes[0] == STARTUP_APPROVED_ENABLED
    }

    private fun deleteIfPresent(
        key: String,
        name: String,
    ) {
        // Checking first means a missing value is skipped and never reaches deleteValue.
        if (registry.valueExists(key, name)) registry.deleteValue(key, name)
    }

    /**
     * Comparisons ignore case, so the same path written with different letter case still counts as
     * this executable. Any other command, including one for a moved executable, is treated as not
     * enabled.
     */
    private fun isRecognizedCommand(value: String): Boolean =
        value.equals(canonicalCommand(), ignoreCase = true) ||
            value.equals(unqualifiedCommand(), ignoreCase = true) ||
            value.equals(legacyBrandedCommand(withAutostartArgument = true), ignoreCase = true) ||
            value.equals(legacyBrandedCommand(withAutostartArgument = false), ignoreCase = true)

    private fun canonicalCommand(): String = "\"$executable\" $AUTOSTART_ARGUMENT"

    private fun unqualifiedCommand(): String = "\"$executable\""

    /**
     * With no parent directory there is no legacy path to build. Otherwise the legacy executable
     * is assumed to sit beside the current one.
     */
    private fun legacyBrandedCommand(withAutostartArgument: Boolean): String {
        val directory = executable.parent ?: return ""
        val legacyExecutable = directory.resolve(LEGACY_EXECUTABLE_NAME)
        val suffix = if (withAutostartArgument) " $AUTOSTART_ARGUMENT" else ""
        return "\"$legacyExecutable\"$suffix"
    }

    companion object {
        const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        const val STARTUP_APPROVED_RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\StartupApproved\\Run"
        const val RUN_VALUE = "Blooming K"
        const val LEGACY_RUN_VALUE = "TalviRa Desktop"
        const val LEGACY_EXECUTABLE_NAME = "TalviRa.exe"
        const val AUTOSTART_ARGUMENT = "--autostart"
        private const val STARTUP_APPROVED_ENABLED = 0x02.toByte()
        /**
         * Only the first byte is inspected when reading. The remaining eleven bytes are written as
         * zeros.
         */
        private val STARTUP_APPROVED_ENABLED_VALUE =
            byteArrayOf(STARTUP_APPROVED_ENABLED, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

        fun discover(): DesktopAutostartManager {
            // Any non-Windows OS name, including a missing property, falls back to the unsupported
            // manager.
            if (!System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)) {
                return UnsupportedDesktopAutostartManager
            }
            val executableText = ProcessHandle.current().info().command().orElse(null)
                ?: return UnsupportedDesktopAutostartManager
            // toRealPath resolves links and throws for a missing file, and any such failure also
            // yields the unsupported manager.
            val executable = runCatching { Path.of(executableText).toRealPath() }.getOrNull()
                ?: return UnsupportedDesktopAutostartManager
            val executableName = executable.fileName.toString()
            // Only a regular file named like the current or legacy executable is managed. Any
            // other launcher, such as a plain java binary, is left unsupported.
            return if (
                Files.isRegularFile(executable) &&
                (executableName.equals("Blooming K.exe", ignoreCase = true) ||
                    executableName.equals(LEGACY_EXECUTABLE_NAME, ignoreCase = true))
            ) {
                WindowsRegistryDesktopAutostartManager(executable)
            } else {
                UnsupportedDesktopAutostartManager
            }
        }
    }
}
