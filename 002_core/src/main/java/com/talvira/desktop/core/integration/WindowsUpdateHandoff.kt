/*
 * Describes one Windows update handoff, either prepared or claimed: the artifact path and byte
 * length, manifest and artifact SHA-256 values, target version and release sequence, and publisher
 * certificate details, with an optional MSI identity.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Path

data class WindowsUpdateHandoff(
    val handoffId: String,
    val status: WindowsUpdateHandoffStatus,
    val artifactPath: Path,
    val manifestSha256: String,
    val targetVersion: String,
    val targetReleaseSequence: Long,
    val byteLength: Long,
    val artifactSha256: String,
    val publisherSubject: String,
    val publisherCertificateSha256: String,
    val msiIdentity: WindowsMsiIdentity? = null,
)
