package com.talvira.desktop

import java.nio.file.Path

interface DesktopDictationModelPackageSource {
    val configured: Boolean

    /**
     * Downloads the signed catalog's archive for [language] into [destinationPartial] and returns
     * its install descriptor once length and SHA-256 match. onProgress gets (bytes, total or null).
     */
    fun downloadVerifiedManifestArtifact(
        language: DesktopDictationModelLanguage,
        destinationPartial: Path,
        onProgress: (Long, Long?) -> Unit,
    ): DesktopDictationModelPackage
}
