/*
 * Stores at most one prepared Windows update handoff as canonical JSON in a file, so that a ready
 * artifact can be claimed at most once. prepare builds a handoff from the artifact and writes it
 * atomically, but returns an identical stored handoff unchanged and rejects a different one.
 * claimOnce changes PREPARED to CLAIMED. load re-checks every read: the size bound, the canonical
 * byte form, the exact key set for the schema, and that the stored ID equals the hash recomputed
 * from the stored fields. Public methods synchronize on the instance, and the failpoint hooks run
 * on either side of each file replace.
 */
package com.talvira.desktop.core.integration

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** Private persisted state for a prepared Windows update handoff. */
internal class WindowsUpdateHandoffStore(
    private val path: Path,
    private val failpoint: (WindowsUpdateHandoffFailpoint) -> Unit = {},
) {
    // Idempotent for the same artifact: the stored handoff is returned without rewriting, even if
    // it is already CLAIMED.
    @Synchronized
    fun prepare(artifact: WindowsReadyArtifact): WindowsUpdateHandoff {
        val desired = artifact.toHandoff(WindowsUpdateHandoffStatus.PREPARED)
        val existing = load()
        if (existing != null) {
            // A different artifact throws IllegalArgumentException instead of overwriting, so only
            // clear() makes room for a new handoff.
            require(existing.sameArtifact(desired)) {
                "A different updater handoff already exists"
            }
            return existing
        }
        write(
            value = desired,
            before = { failpoint(WindowsUpdateHandoffFailpoint.BeforePrepareReplace) },
            after = { failpoint(WindowsUpdateHandoffFailpoint.AfterPrepareReplace) },
        )
        return desired
    }

    /** Claims the handoff at most once; an already claimed handoff yields null. */
    @Synchronized
    fun claimOnce(handoffId: String): WindowsUpdateHandoff? {
        // With no file there is nothing to claim, which returns null just as an already claimed
        // handoff does.
        val handoff = load() ?: return null
        // A wrong ID throws rather than returning null, which keeps it distinct from the
        // already-claimed case.
        require(handoff.handoffId == handoffId) { "Updater handoff ID mismatch" }
        if (handoff.status == WindowsUpdateHandoffStatus.CLAIMED) return null
        val claimed = handoff.copy(status = WindowsUpdateHandoffStatus.CLAIMED)
        write(
            value = claimed,
            before = { failpoint(WindowsUpdateHandoffFailpoint.BeforeClaimReplace) },
            after = { failpoint(WindowsUpdateHandoffFailpoint.AfterClaimReplace) },
        )
        return claimed
    }

    @Synchronized
    fun load(): WindowsUpdateHandoff? {
        // A missing file, or a path that is not a regular file, reads as no handoff.
        if (!Files.isRegularFile(path)) return null
        val size = Files.size(path)
        // The bound is checked before reading, so an empty file or one over 16384 bytes throws
        // before any bytes are loaded.
        require(size in 1..MaxBytes.toLong()) { "Updater handoff exceeds its bound" }
        val bytes = Files.readAllBytes(path)
        val json = WindowsUpdateCanonicalJson.parse(bytes, MaxBytes)
        // Re-encoding the parsed value must reproduce the file byte for byte, so whitespace, key
        // order or number formatting other than what write produces is rejected.
        require(bytes.contentEquals(WindowsUpdateCanonicalJson.canonicalBytes(json))) {
            "Updater handoff is not canonical"
        }
        val value = json.asObject("updater handoff")
        val schemaVersion = value.requiredLong("schema_version")
        // Any version other than 2 is checked against the V1 key set first; the next line then
        // rejects versions other than 1 and 2.
        value.requireExactKeys(if (schemaVersion == 2L) V2Keys else V1Keys)
        require(schemaVersion == 1L || schemaVersion == 2L)
        // The path is made absolute and normalized before hashing, so the recomputed ID below uses
        // the same string form that was hashed when writing.
        val artifactPath = Path.of(value.requiredString("artifact_path", maxUtf8Bytes = 4_096))
            .toAbsolutePath()
            .normalize()
        val handoff = WindowsUpdateHandoff(
            handoffId = value.requiredString("handoff_id", maxUtf8Bytes = 64),
            status = runCatching {
                WindowsUpdateHandoffStatus.valueOf(
                    value.requiredString("status", maxUtf8Bytes = 16),
                )
            }.getOrElse { error("Unknown updater handoff status") },
            artifactPath = artifactPath,
            manifestSha256 = value.requiredString("manifest_sha256", maxUtf8Bytes = 64),
            targetVersion = value.requiredString("target_version", maxUtf8Bytes = 32),
            targetReleaseSequence = value.requiredLong("target_release_sequence"),
            byteLength = value.requiredLong("byte_length"),
            artifactSha256 = value.requiredString("artifact_sha256", maxUtf8Bytes = 64),
            publisherSubject = if (schemaVersion == 1L) {
                // Publisher fields exist only in schema 1; schema 2 loads them as empty strings,
                // which stableHandoffId never reads when msiIdentity is present.
                value.requiredString("publisher_subject", maxUtf8Bytes = 512)
            } else {
                ""
            },
            publisherCertificateSha256 = if (schemaVersion == 1L) {
                value.requiredString("publisher_certificate_sha256", maxUtf8Bytes = 64)
            } else {
                ""
            },
            msiIdentity = if (schemaVersion == 2L) {
                WindowsMsiIdentity(
                    productVersion = value.requiredString("msi_product_version", maxUtf8Bytes = 32),
                    productCode = value.requiredString("msi_product_code", maxUtf8Bytes = 38),
                    upgradeCode = value.requiredString("msi_upgrade_code", maxUtf8Bytes = 38),
                    architecture = value.requiredString("msi_architecture", maxUtf8Bytes = 16),
                    removeExistingProductsSequence = value
                        .requiredLong("msi_remove_existing_products_sequence")
                        .toInt(),
                )
            } else {
                null
            },
        )
        // Recomputing the ID from the loaded fields means an edit to any hashed field makes the
        // stored ID disagree, and the load fails.
        require(handoff.handoffId == handoff.stableHandoffId()) {
            "Updater handoff binding is invalid"
        }
        return handoff
    }

    @Synchronized
    @Throws(IOException::class)
    fun clear() {
        // Does nothing when the file is already absent.
        Files.deleteIfExists(path)
    }

    // handoffId starts empty and is then replaced by the hash, which the placeholder does not
    // affect because the ID is not among the hashed fields.
    private fun WindowsReadyArtifact.toHandoff(
        status: WindowsUpdateHandoffStatus,
    ): WindowsUpdateHandoff =
        WindowsUpdateHandoff(
            handoffId = "",
            status = status,
            artifactPath = path,
            manifestSha256 = manifestSha256,
            targetVersion = targetVersion,
            targetReleaseSequence = targetReleaseSequence,
            byteLength = byteLength,
            artifactSha256 = sha256,
            publisherSubject = publisherSubject,
            publisherCertificateSha256 = publisherCertificateSha256,
            msiIdentity = msiIdentity,
        ).let { handoff -> handoff.copy(handoffId = handoff.stableHandoffId()) }

    // The schema version follows msiIdentity: null writes schema 1 with publisher fields, and
    // non-null writes schema 2 with the MSI fields, matching the key sets that load expects.
    private fun write(
        value: WindowsUpdateHandoff,
        before: () -> Unit,
        after: () -> Unit,
    ) {
        val fields = mutableMapOf<String, UpdateJsonValue>(
            "schema_version" to UpdateJsonValue.NumberValue(
                if (value.msiIdentity == null) "1" else "2",
            ),
            "handoff_id" to UpdateJsonValue.StringValue(value.handoffId),
            "status" to UpdateJsonValue.StringValue(value.status.name),
            "artifact_path" to UpdateJsonValue.StringValue(value.artifactPath.toString()),
            "manifest_sha256" to UpdateJsonValue.StringValue(value.manifestSha256),
            "target_version" to UpdateJsonValue.StringValue(value.targetVersion),
            "target_release_sequence" to UpdateJsonValue.NumberValue(
                value.targetReleaseSequence.toString(),
            ),
            "byte_length" to UpdateJsonValue.NumberValue(value.byteLength.toString()),
            "artifact_sha256" to UpdateJsonValue.StringValue(value.artifactSha256),
        )
        val identity = value.msiIdentity
        if (identity == null) {
            fields["publisher_subject"] = UpdateJsonValue.StringValue(value.publisherSubject)
            fields["publisher_certificate_sha256"] = UpdateJsonValue.StringValue(
                value.publisherCertificateSha256,
            )
        } else {
            fields["msi_product_version"] = UpdateJsonValue.StringValue(identity.productVersion)
            fields["msi_product_code"] = UpdateJsonValue.StringValue(identity.productCode)
            fields["msi_upgrade_code"] = UpdateJsonValue.StringValue(identity.upgradeCode)
            fields["msi_architecture"] = UpdateJsonValue.StringValue(identity.architecture)
            fields["msi_remove_existing_products_sequence"] = UpdateJsonValue.NumberValue(
                identity.removeExistingProductsSequence.toString(),
            )
        }
        val json = UpdateJsonValue.ObjectValue(fields)
        // before runs just ahead of the replace and after just after it, which lets the failpoint
        // simulate a crash on either side of the file swap.
        WindowsUpdatePrivateFiles.writeAtomic(
            target = path,
            bytes = WindowsUpdateCanonicalJson.canonicalBytes(json),
            onBeforeReplace = before,
            onAfterReplace = after,
        )
    }

    // Status is ignored, so a CLAIMED handoff still matches its artifact; targetVersion,
    // byteLength and the publisher fields are not compared directly but are covered by the
    // handoffId hash.
    private fun WindowsUpdateHandoff.sameArtifact(
        other: WindowsUpdateHandoff,
    ): Boolean =
        handoffId == other.handoffId &&
            artifactPath == other.artifactPath &&
            manifestSha256 == other.manifestSha256 &&
            targetReleaseSequence == other.targetReleaseSequence &&
            artifactSha256 == other.artifactSha256 &&
            msiIdentity == other.msiIdentity

    /** Uppercase hex SHA-256 over the newline-joined binding fields. */
    private fun WindowsUpdateHandoff.stableHandoffId(): String {
        // MSI identity, when present, replaces the publisher fields in the hashed input.
        val identityFields = msiIdentity?.let { identity ->
            listOf(
                identity.productVersion,
                identity.productCode,
                identity.upgradeCode,
                identity.architecture,
                identity.removeExistingProductsSequence.toString(),
            )
        } ?: listOf(publisherSubject, publisherCertificateSha256)
        // Status is excluded from the hashed input, so claiming keeps the ID. For example, a
        // schema-1 input is 9 newline-joined lines (prefix, six artifact fields, subject,
        // certificate hash), and an MSI input is 12 lines.
        val bytes = listOf(
            "talvira-windows-update-handoff-v1",
            artifactPath.toString(),
            manifestSha256,
            targetVersion,
            targetReleaseSequence.toString(),
            byteLength.toString(),
            artifactSha256,
        ).plus(identityFields).joinToString("\n").toByteArray(Charsets.UTF_8)
        // 32 bytes give 64 uppercase hex characters, within handoff_id's bound of 64.
        return MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02X".format(it) }
    }

    companion object {
        /**
         * This 16384-byte limit bounds both the file size check and the JSON parser.
         */
        private const val MaxBytes = 16 * 1_024
        private val BaseKeys = setOf(
            "schema_version",
            "handoff_id",
            "status",
            "artifact_path",
            "manifest_sha256",
            "target_version",
            "target_release_sequence",
            "byte_length",
            "artifact_sha256",
        )
        /**
         * Schema 1 adds the publisher fields to the shared keys.
         */
        private val V1Keys = BaseKeys + setOf(
            "publisher_subject",
            "publisher_certificate_sha256",
        )
        /**
         * Schema 2 adds the MSI identity fields instead of the publisher fields.
         */
        private val V2Keys = BaseKeys + setOf(
            "msi_product_version",
            "msi_product_code",
            "msi_upgrade_code",
            "msi_architecture",
            "msi_remove_existing_products_sequence",
        )

        /**
         * Throws IllegalStateException when LOCALAPPDATA is unset or blank.
         */
        fun defaultPath(): Path {
            val root = System.getenv("LOCALAPPDATA")
                ?.takeIf { it.isNotBlank() }
                ?: error("LOCALAPPDATA is unavailable")
            return Path.of(root, "TalviRa", "updater", "handoff.v1.json")
        }
    }
}
