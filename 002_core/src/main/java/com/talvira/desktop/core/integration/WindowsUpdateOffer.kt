package com.talvira.desktop.core.integration

/**
 * A verified manifest together with the uppercase hex SHA-256 of its exact signed bytes, which
 * names the download files and binds the handoff.
 */
internal data class WindowsUpdateOffer(
    val manifest: WindowsUpdateManifest,
    val canonicalManifestSha256: String,
)
