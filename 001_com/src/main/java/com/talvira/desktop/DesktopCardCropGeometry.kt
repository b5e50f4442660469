package com.talvira.desktop

/** Cover scale, zoomed scale, displayed size and maximum pan of a card background crop. */
internal data class DesktopCardCropGeometry(
    val coverScale: Float,
    val totalScale: Float,
    val displayedWidth: Float,
    val displayedHeight: Float,
    val maxPanX: Float,
    val maxPanY: Float,
)
