/*
 * Describes a local Windows artifact with its target version, release sequence, size, hashes and
 * publisher identity.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Path

/**
 * Plain class, so equality is by reference; msiIdentity defaults to null.
 */
class WindowsReadyArtifact(
    val path: Path,
    val manifestSha256: String,
    val targetVersion: String,
    val targetReleaseSequence: Long,
    val byteLength: Long,
    val sha256: String,
    val publisherSubject: String,
    val publisherCertificateSha256: String,
    val msiIdentity: WindowsMsiIdentity? = null,
)
