/*
 * When the effect is disposed, closes the source image if present and zero-fills the source byte
 * array, wiping the raw encoded bytes it still holds.
 */
package com.talvira.desktop

import androidx.compose.runtime.DisposableEffectResult
import org.jetbrains.skia.Image

class DesktopContactCardCropDisposable(
    private val sourceImage: Image?,
    private val sourceBytes: ByteArray?) : DisposableEffectResult {
    override fun dispose() {
        sourceImage?.close()
        if (sourceBytes != null) {
            sourceBytes.fill(0.toByte())
        }
    }
}
