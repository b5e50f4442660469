/*
 * Turns wrapper bytes into a WindowsUpdateOffer and checks it against the updater's stored state.
 * Both public entry points run verify. verify parses the wrapper and insists that the embedded
 * manifest is byte-for-byte canonical. It then asks trustRegistry about the key for the manifest's
 * sequence and checks the Ed25519 signature, and only after that does parseManifest build the
 * manifest. The entry points then consult stateStore: a fresh fetch may raise the accepted
 * sequence, a cached wrapper must match it exactly, and requireInstallable compares the manifest
 * with the installed release. The checks use require, except that an older target throws
 * WindowsUpdateTrustedOlderReleaseException.
 */
package com.talvira.desktop.core.integration

import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Clock

/**
 * Verifies a signed update wrapper: canonical JCS JSON
 * {schema_version, key_id, canonical_manifest_base64, detached_signature_base64} whose Ed25519
 * signature covers the exact canonical manifest bytes.
 */
internal class WindowsUpdateManifestVerifier(
    private val trustRegistry: WindowsUpdateTrustRegistry,
    private val stateStore: WindowsUpdaterStateStore,
    private val clock: Clock = Clock.systemUTC(),
    private val allowLegacySchema1ForQa: Boolean = false,
) {
    /**
     * Verifies a freshly fetched wrapper and raises the durable watermark to its manifest
     * sequence. The sequence already accepted is served again unchanged; a lower one is rejected.
     */
    fun verifyAcceptAndOffer(wrapper: ByteArray): WindowsUpdateOffer {
        // A fresh fetch must also fall inside its publication window; the cached path skips that
        // check.
        val offer = verify(wrapper, checkValidityWindow = true)
        val manifest = offer.manifest
        val state = stateStore.load()
        // Example with a stored sequence of 7: a manifest at 8 raises it to 8, one at 7 passes
        // unchanged without a write, and one at 6 fails here.
        require(manifest.manifestSequence >= state.highestAcceptedManifestSequence) {
            "Manifest replay or downgrade rejected"
        }
        val accepted = if (manifest.manifestSequence > state.highestAcceptedManifestSequence) {
            // The raise happens before requireInstallable, so a newer manifest that then fails
            // installability has already moved the watermark.
            stateStore.acceptManifestSequence(manifest.manifestSequence)
        } else {
            state
        }
        requireInstallable(manifest, accepted)
        return offer
    }

    /**
     * Restores the wrapper persisted after an earlier acceptance. The watermark is not raised, and
     * the wrapper must carry exactly the accepted sequence.
     */
    fun verifyCachedAcceptedOffer(bytes: ByteArray): WindowsUpdateOffer {
        // There is no window check here, so a cached wrapper stays usable after expires_at_utc.
        val offer = verify(bytes, checkValidityWindow = false)
        val state = stateStore.load()
        // Only equality is accepted; a cached wrapper older or newer than the watermark fails.
        require(offer.manifest.manifestSequence == state.highestAcceptedManifestSequence) {
            "Cached updater wrapper is not the accepted manifest"
        }
        requireInstallable(offer.manifest, state)
        return offer
    }

    private fun requireInstallable(manifest: WindowsUpdateManifest, state: WindowsUpdaterState) {
        // Example: a minimum of 3 with release 2 installed fails.
        require(manifest.minimumInstalledReleaseSequence <= state.currentInstalledReleaseSequence) {
            "Installed release is below the update's minimum"
        }
        // A target equal to the installed release passes; only a strictly lower one throws this
        // distinct type.
        if (manifest.targetReleaseSequence < state.currentInstalledReleaseSequence) {
            throw WindowsUpdateTrustedOlderReleaseException()
        }
    }

    private fun verify(wrapperBytes: ByteArray, checkValidityWindow: Boolean): WindowsUpdateOffer {
        require(wrapperBytes.size in 1..MaxWrapperBytes) { "Updater wrapper exceeds its bound" }
        val wrapperJson = WindowsUpdateCanonicalJson.parse(wrapperBytes, MaxWrapperBytes)
        val wrapper = wrapperJson.asObject("updater wrapper")
        wrapper.requireExactKeys(WrapperKeys)
        // The wrapper schema must be 1, whatever manifest schema parseManifest later reads.
        require(wrapper.requiredLong("schema_version") == 1L) { "Unknown updater wrapper schema" }
        val keyId = wrapper.requiredString("key_id", 96)
        val manifestBytes = wrapper.requiredCanonicalBase64("canonical_manifest_base64", MaxManifestBytes)
        val signature = wrapper.requiredCanonicalBase64("detached_signature_base64", 128)
        // Ed25519 signatures are 64 bytes; 128 only bounds decoding.
        require(signature.size == 64) { "Invalid updater signature length" }
        // The manifest goes through the same strict parser, so duplicate keys or bad UTF-8 fail
        // before any canonical comparison.
        val parsed = WindowsUpdateCanonicalJson.parse(manifestBytes, MaxManifestBytes)
        // Only one byte form of a manifest is accepted, so its hash identifies the content.
        require(manifestBytes.contentEquals(WindowsUpdateCanonicalJson.canonicalBytes(parsed))) {
            "Signed updater manifest is not exact RFC8785/JCS bytes"
        }
        val value = parsed.asObject("updater manifest")
        // The key must be trusted for this sequence before the signature is checked with it.
        val key = trustRegistry.requireTrusted(keyId, value.requiredLong("manifest_sequence"))
        // The signature is checked over manifestBytes as decoded, not over text written again; the
        // check above makes the two equal.
        verifyEd25519(key.publicKeyX509, manifestBytes, signature)
        val manifest = parseManifest(value)
        // key_id sits outside the signed bytes, so it must equal the signed signing_key_id.
        require(manifest.signingKeyId == keyId) { "Updater manifest key mismatch" }
        // Requires expires_at_utc to be strictly after published_at_utc, so the half-open window
        // below is never empty.
        require(manifest.expiresAt.isAfter(manifest.publishedAt)) { "Updater manifest validity is empty" }
        if (checkValidityWindow) {
            val now = clock.instant()
            // Half-open window: valid from published_at_utc up to, not including, expires_at_utc.
            require(!now.isBefore(manifest.publishedAt)) { "Updater manifest is not active yet" }
            require(now.isBefore(manifest.expiresAt)) { "Updater manifest has expired" }
        }
        // The hash is taken over manifestBytes, which equal their canonical form, so each manifest
        // content has one hash.
        return WindowsUpdateOffer(manifest, sha256(manifestBytes))
    }

    private fun parseManifest(value: UpdateJsonValue.ObjectValue): WindowsUpdateManifest {
        val schemaVersion = value.requiredLong("schema_version")
        // Schema 1 passes only when allowLegacySchema1ForQa is set; every other value fails.
        require(schemaVersion == 2L || (schemaVersion == 1L && allowLegacySchema1ForQa)) {
            "Updater manifest schema is not allowed"
        }
        // The key sets follow the schema: version 2 adds three manifest keys and five artifact
        // keys to version 1.
        value.requireExactKeys(if (schemaVersion == 2L) ManifestV2Keys else ManifestV1Keys)
        val artifactValue = value.requiredObject("artifact")
        artifactValue.requireExactKeys(if (schemaVersion == 2L) ArtifactV2Keys else ArtifactV1Keys)
        // The URI constructor throws URISyntaxException on bad syntax before the require runs.
        val url = URI(artifactValue.requiredString("url", 2_048))
        require(
            url.isAbsolute && (url.scheme == "https" || url.scheme == "http") &&
                !url.host.isNullOrEmpty() && url.rawUserInfo == null && url.rawFragment == null,
        ) { "Updater artifact URL is invalid" }
        val fileName = artifactValue.requiredString("file_name", 128)
        // The name must begin with a letter or digit, may hold letters, digits, dot, underscore,
        // space and hyphen, and must end in lowercase .msi, at most 128 characters in all, so no
        // path separator can appear.
        require(fileName.matches(FileNamePattern)) { "Updater artifact file name is invalid" }
        val byteLength = artifactValue.requiredLong("byte_length")
        require(byteLength > 0L) { "Updater artifact length is invalid" }
        // For schema 2, msi_remove_existing_products_sequence is checked against Int.MAX_VALUE
        // before toInt, so a larger value cannot wrap.
        val artifact = if (schemaVersion == 2L) {
            WindowsUpdateArtifact(
                url = url,
                fileName = fileName,
                byteLength = byteLength,
                sha256 = artifactValue.requiredUpperSha256("sha256"),
                contentType = artifactValue.requiredString("content_type", 64),
                msiArchitecture = artifactValue.requiredString("msi_architecture", 16),
                msiProductCode = artifactValue.requiredString("msi_product_code", 38),
                msiProductVersion = artifactValue.requiredString("msi_product_version", 32),
                msiUpgradeCode = artifactValue.requiredString("msi_upgrade_code", 38),
                msiRemoveExistingProductsSequence = artifactValue
                    .requiredLong("msi_remove_existing_products_sequence")
                    .also { require(it <= Int.MAX_VALUE) { "MSI sequence is outside its bound" } }
                    .toInt(),
            )
        } else {
            WindowsUpdateArtifact(
                url = url,
                fileName = fileName,
                byteLength = byteLength,
                sha256 = artifactValue.requiredUpperSha256("sha256"),
                contentType = artifactValue.requiredString("content_type", 64),
            )
        }
        val targetVersion = value.requiredString("target_version", 32)
        // Needs three dot-separated numeric parts such as 1.2.3; 1.2 or v1.2.3 fails.
        require(targetVersion.matches(VersionPattern)) { "Updater target version is invalid" }
        val targetReleaseSequence = value.requiredLong("target_release_sequence")
        require(targetReleaseSequence > 0L) { "Updater target release sequence is invalid" }
        val manifest = WindowsUpdateManifest(
            manifestSequence = value.requiredLong("manifest_sequence"),
            targetReleaseSequence = targetReleaseSequence,
            targetVersion = targetVersion,
            minimumInstalledReleaseSequence = value.requiredLong("minimum_installed_release_sequence"),
            publishedAt = value.requiredInstant("published_at_utc"),
            expiresAt = value.requiredInstant("expires_at_utc"),
            signingKeyId = value.requiredString("signing_key_id", 96),
            publisherSubject = value.requiredString("publisher_subject", 512),
            publisherCertificateSha256 = value.requiredUpperSha256("publisher_certificate_sha256"),
            artifact = artifact,
            schemaVersion = schemaVersion.toInt(),
        )
        // Schema 1 returns without authenticode_policy, install_mode or user_consent_required.
        if (schemaVersion == 1L) return manifest
        // Schema 2 binds the MSI identity instead of an Authenticode signature.
        val authenticodePolicy = value.requiredString("authenticode_policy", 32)
        require(authenticodePolicy == "not_required") { "Schema 2 updater manifest must not require Authenticode" }
        // The schema 2 fields are added by copy, which keeps every field built above.
        return manifest.copy(
            authenticodePolicy = authenticodePolicy,
            installMode = value.requiredString("install_mode", 32),
            userConsentRequired = value.requiredBoolean("user_consent_required"),
        )
    }

    private fun verifyEd25519(publicKeyX509: ByteArray, message: ByteArray, signature: ByteArray) {
        // The key bytes are an X.509 SubjectPublicKeyInfo encoding, as X509EncodedKeySpec expects.
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(publicKeyX509))
        val verifier = Signature.getInstance("Ed25519").apply {
            initVerify(key)
            update(message)
        }
        require(verifier.verify(signature)) { "Updater manifest signature is invalid" }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    companion object {
        /**
         * Public, unlike the manifest bound, and the same 65,536 as
         * WindowsUpdateManifestResponsePolicy.MaxWrapperBytes.
         */
        const val MaxWrapperBytes = 65_536
        /**
         * Base64 of 32,768 bytes is 43,692 characters, which fits inside the wrapper bound.
         */
        private const val MaxManifestBytes = 32_768
        private val VersionPattern = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
        private val FileNamePattern = Regex("[A-Za-z0-9][A-Za-z0-9._ -]{0,123}\\.msi")
        private val WrapperKeys = setOf(
            "schema_version",
            "key_id",
            "canonical_manifest_base64",
            "detached_signature_base64",
        )
        private val ManifestV1Keys = setOf(
            "schema_version",
            "manifest_sequence",
            "target_release_sequence",
            "target_version",
            "minimum_installed_release_sequence",
            "published_at_utc",
            "expires_at_utc",
            "signing_key_id",
            "publisher_subject",
            "publisher_certificate_sha256",
            "artifact",
        )
        private val ManifestV2Keys = ManifestV1Keys + setOf(
            "authenticode_policy",
            "install_mode",
            "user_consent_required",
        )
        private val ArtifactV1Keys = setOf("url", "file_name", "byte_length", "sha256", "content_type")
        private val ArtifactV2Keys = ArtifactV1Keys + setOf(
            "msi_architecture",
            "msi_product_code",
            "msi_product_version",
            "msi_upgrade_code",
            "msi_remove_existing_products_sequence",
        )
    }
}
