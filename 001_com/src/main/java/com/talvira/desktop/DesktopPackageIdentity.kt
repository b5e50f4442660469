/*
 * Loads and validates the desktop package identity from a bundled properties resource. load reads
 * the resource through a class loader and requires its key set to equal the ten expected keys. It
 * then trims and parses each value and builds the data class, whose init block enforces the fixed
 * schema, application, name, architecture and installer values. Validation failures surface as
 * IllegalArgumentException, since the numeric and UUID parses throw that type or a subclass of it.
 */
package com.talvira.desktop

import java.util.Properties
import java.util.UUID

data class DesktopPackageIdentity(
    val schemaVersion: Int,
    val applicationId: String,
    val displayName: String,
    val packageVersion: String,
    val releaseSequence: Long,
    val architecture: String,
    val installerKind: String,
    val upgradeUuid: UUID,
    val dataDirectoryName: String,
    val installDirectoryName: String,
) {
    /**
     * Runs on every construction, copy() included, so no instance can hold other values;
     * upgradeUuid is the only field left unchecked here.
     */
    init {
        require(schemaVersion == 1) { "Unsupported Desktop identity schema" }
        require(applicationId == "com.talvira.desktop") { "Unexpected Desktop application identity" }
        require(displayName == "Blooming K") { "Unexpected Desktop display name" }
        // Matches the whole string as three dot-separated digit groups: 1.4.0 passes, while 1.4 or
        // 1.4.0-beta fails.
        require(Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(packageVersion)) { "Invalid Desktop package version" }
        require(releaseSequence > 0L) { "Desktop release sequence must be positive" }
        require(architecture == "x64") { "Unsupported Desktop architecture" }
        require(installerKind == "msi") { "Unsupported Desktop installer kind" }
        require(dataDirectoryName.isNotBlank()) { "Desktop data directory is missing" }
        require(installDirectoryName.isNotBlank()) { "Desktop installation directory is missing" }
        require(dataDirectoryName != installDirectoryName) { "Desktop data and installation directories must remain distinct" }
    }

    companion object {
        /**
         * Stored with a leading slash; load strips it because ClassLoader.getResourceAsStream
         * expects names without one.
         */
        const val RESOURCE: String = "/com/talvira/desktop/desktop-identity.properties"

        fun load(classLoader: ClassLoader = DesktopPackageIdentity::class.java.classLoader): DesktopPackageIdentity {
            val values = Properties().apply {
                // A missing resource yields null, which becomes the missing-resource error; use
                // closes the stream once loading finishes.
                classLoader.getResourceAsStream(RESOURCE.removePrefix("/"))
                    ?.use { load(it) }
                    ?: throw IllegalArgumentException("Desktop identity resource is missing")
            }
            val expectedKeys = setOf(
                "schema_version",
                "application_id",
                "display_name",
                "package_version",
                "release_sequence",
                "architecture",
                "installer_kind",
                "upgrade_uuid",
                "data_directory_name",
                "install_directory_name",
            )
            // Exact set equality rejects both absent and extra keys, so a misspelled or leftover
            // key fails before any value is read.
            require(values.stringPropertyNames() == expectedKeys) { "Desktop identity resource has unexpected fields" }
            // Values are trimmed before parsing, so " 3 " for release_sequence becomes 3L; a
            // non-numeric value throws NumberFormatException.
            return DesktopPackageIdentity(
                schemaVersion = values.required("schema_version").toInt(),
                applicationId = values.required("application_id"),
                displayName = values.required("display_name"),
                packageVersion = values.required("package_version"),
                releaseSequence = values.required("release_sequence").toLong(),
                architecture = values.required("architecture"),
                installerKind = values.required("installer_kind"),
                upgradeUuid = UUID.fromString(values.required("upgrade_uuid")),
                dataDirectoryName = values.required("data_directory_name"),
                installDirectoryName = values.required("install_directory_name"),
            )
        }

        // Trimmed property value; absent or empty values are rejected.
        private fun Properties.required(key: String): String =
            getProperty(key)?.trim()?.takeIf(String::isNotEmpty)
                ?: throw IllegalArgumentException("Desktop identity field is missing")
    }
}
