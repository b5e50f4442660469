package com.talvira.desktop

/**
 * Each field becomes a path segment, as zoom/x/y.png, once load has validated the key.
 */
internal data class DesktopMapTileKey(
    val zoom: Int,
    val x: Int,
    val y: Int,
)
