/*
 * Holds a sequenced catalog of dictation model artifacts with publish and expiry times, and finds
 * the artifact for a given language.
 */
package com.talvira.desktop

import java.time.Instant

internal data class DesktopDictationModelCatalog(
    val sequence: Long,
    val publishedAt: Instant,
    val expiresAt: Instant,
    val canonicalSha256: String,
    val models: List<DesktopDictationModelCatalogArtifact>
) {
    /**
     * `single` throws NoSuchElementException when no artifact has this language and
     * IllegalArgumentException when more than one does.
     */
    fun requireModel(language: DesktopDictationModelLanguage): DesktopDictationModelCatalogArtifact =
        models.single { it.language == language }
}
