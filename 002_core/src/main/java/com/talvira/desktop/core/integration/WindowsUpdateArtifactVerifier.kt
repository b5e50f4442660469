/*
 * Checks a downloaded Windows update file against its manifest offer and, only when every check
 * passes, returns a WindowsReadyArtifact describing it. verify first compares the file's length
 * and SHA-256 hex digest with the manifest. It then picks a second check by schema version: MSI
 * identity fields from the inspector for schema 2, or an Authenticode result from the verifier for
 * any other version. Any mismatch throws IllegalArgumentException from require, so no result is
 * built.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

internal class WindowsUpdateArtifactVerifier(
    private val authenticodeVerifier: WindowsAuthenticodeVerifier = DisabledProductionAuthenticodeVerifier,
    private val msiIdentityInspector: WindowsMsiIdentityInspector = NativeWindowsMsiIdentityInspector,
) {
    fun verify(offer: WindowsUpdateOffer, completedPath: Path): WindowsReadyArtifact {
        // Existence is checked before Files.size and hashing, so a missing path or a directory
        // fails with this message instead of an I/O exception.
        require(Files.isRegularFile(completedPath)) { "Updater artifact is unavailable" }
        // Length is compared before hashing, so a truncated or oversized file is rejected without
        // reading all of it.
        require(Files.size(completedPath) == offer.manifest.artifact.byteLength) {
            "Updater artifact length differs from signed manifest"
        }
        require(sha256(completedPath) == offer.manifest.artifact.sha256) {
            "Updater artifact digest differs from signed manifest"
        }
        // Schema 2 manifests bind the MSI identity instead of an Authenticode signature.
        val msiIdentity = if (offer.manifest.schemaVersion == 2) {
            // This require has no message; a schema 2 manifest whose policy is anything else fails
            // here, before the MSI is inspected.
            require(offer.manifest.authenticodePolicy == "not_required")
            msiIdentityInspector.inspect(completedPath).also { actual ->
                val expected = offer.manifest.artifact
                require(actual.productVersion == expected.msiProductVersion) {
                    "MSI ProductVersion differs from manifest"
                }
                require(actual.productCode == expected.msiProductCode) { "MSI ProductCode differs from manifest" }
                require(actual.upgradeCode == expected.msiUpgradeCode) { "MSI UpgradeCode differs from manifest" }
                require(actual.architecture == expected.msiArchitecture) { "MSI architecture differs from manifest" }
                require(actual.removeExistingProductsSequence == expected.msiRemoveExistingProductsSequence) {
                    "MSI RemoveExistingProducts sequence differs from manifest"
                }
            }
        } else {
            val authenticode = authenticodeVerifier.verify(completedPath)
            require(authenticode.chainTrusted) { "Authenticode chain is not trusted" }
            require(authenticode.timestampTrusted) { "Authenticode timestamp is not trusted" }
            require(authenticode.publisherSubject == offer.manifest.publisherSubject) {
                "Authenticode publisher subject differs from signed manifest"
            }
            require(authenticode.leafCertificateSha256 == offer.manifest.publisherCertificateSha256) {
                "Authenticode certificate binding differs from signed manifest"
            }
            // Artifacts that are not schema 2 get a null msiIdentity in the result.
            null
        }
        return WindowsReadyArtifact(
            path = completedPath.toAbsolutePath().normalize(),
            manifestSha256 = offer.canonicalManifestSha256,
            targetVersion = offer.manifest.targetVersion,
            targetReleaseSequence = offer.manifest.targetReleaseSequence,
            byteLength = offer.manifest.artifact.byteLength,
            sha256 = offer.manifest.artifact.sha256,
            publisherSubject = offer.manifest.publisherSubject,
            publisherCertificateSha256 = offer.manifest.publisherCertificateSha256,
            msiIdentity = msiIdentity,
        )
    }

    private fun sha256(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A read of zero bytes is skipped, and -1 ends the loop.
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Two uppercase hex digits per byte, so byte 0x0a becomes "0A". The digest check in verify
        // compares strings exactly, so the manifest value must use the same uppercase form.
        return digest.digest().joinToString("") { "%02X".format(it) }
    }
}
