/*
 * Reports the dictation model package source as not configured, and fails any download with an
 * IOException before the destination file or progress callback is touched.
 */
package com.talvira.desktop

import java.io.IOException
import java.nio.file.Path

internal object DisabledDesktopDictationModelPackageSource : DesktopDictationModelPackageSource {
    override val configured: Boolean = false
    override fun downloadVerifiedManifestArtifact(
        language: DesktopDictationModelLanguage,
        destinationPartial: Path,
        onProgress: (Long, Long?) -> Unit,
    ): DesktopDictationModelPackage {
        throw IOException("Подписанный каталог языковых моделей пока не настроен.")
    }
}
