/*
 * When the Compose effect is disposed, closes the decoded Skia image, if there is one, and
 * releases its native resources.
 */
package com.talvira.desktop

import androidx.compose.runtime.DisposableEffectResult
import org.jetbrains.skia.Image

class DesktopContactCardBitmapDisposable(
    private val decoded: Image?) : DisposableEffectResult {
    override fun dispose() {
        decoded?.close()
    }
}
