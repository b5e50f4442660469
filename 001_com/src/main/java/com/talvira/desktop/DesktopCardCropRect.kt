package com.talvira.desktop

/** Crop rectangle in source image pixels. */
internal data class DesktopCardCropRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
