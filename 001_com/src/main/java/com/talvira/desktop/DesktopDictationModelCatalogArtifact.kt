/*
 * Describes one dictation model in the catalog and reduces it to the package descriptor used for
 * installation, leaving out the URI, file name and model version.
 */
package com.talvira.desktop

import java.net.URI

internal data class DesktopDictationModelCatalogArtifact(
    val language: DesktopDictationModelLanguage,
    val modelId: String,
    val modelVersion: String,
    val url: URI,
    val fileName: String,
    val byteLength: Long,
    val sha256: String,
    val rootDirectory: String,
    val expandedByteLength: Long,
    val maximumEntries: Int
) {
    /**
     * Arguments are positional, so reordering fields here or in the DesktopDictationModelPackage
     * constructor would silently swap same-typed values.
     */
    fun installationDescriptor(): DesktopDictationModelPackage =
        DesktopDictationModelPackage(
            language,
            modelId,
            rootDirectory,
            byteLength,
            sha256,
            expandedByteLength,
            maximumEntries
        )
}
