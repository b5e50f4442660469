package com.talvira.desktop.core.integration

import java.time.Instant

/**
 * Windows release description carried by an update manifest.
 */
internal data class WindowsUpdateManifest(
    val manifestSequence: Long,
    val targetReleaseSequence: Long,
    val targetVersion: String,
    val minimumInstalledReleaseSequence: Long,
    val publishedAt: Instant,
    val expiresAt: Instant,
    val signingKeyId: String,
    val publisherSubject: String,
    val publisherCertificateSha256: String,
    val artifact: WindowsUpdateArtifact,
    val schemaVersion: Int = 1,
    val authenticodePolicy: String = "required",
    val installMode: String = "legacy_disabled",
    val userConsentRequired: Boolean = true,
)
