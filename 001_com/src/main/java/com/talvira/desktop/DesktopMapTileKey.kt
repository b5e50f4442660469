package com.talvira.desktop

/**
 * Each field becomes a path segment, as zoom/x/y.png, once load has validated the key.
 */
internal data class DesktopMapTileKey(
    val zoom: Int,
    val x: Int,
    val y: Int,
)

/**
 * Accepts zoom 2..18, as worldPoint does, and tile coordinates inside that zoom's grid.
 */
internal fun requireValidMapTileKey(key: DesktopMapTileKey) {
    require(key.zoom in 2..18) { "Map tile zoom is out of range" }
    val tileCount = 1 shl key.zoom
    require(key.x in 0 until tileCount && key.y in 0 until tileCount) { "Map tile coordinates are out of range" }
}
