package com.talvira.desktop

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Keys with no cache entry are dropped, so the result can be smaller than missing.
 */
internal fun loadCachedTiles(
    missing: Set<DesktopMapTileKey>,
    cache: DesktopMapTileCache
): Map<DesktopMapTileKey, ImageBitmap> = missing.mapNotNull { key ->
    cache.load(key)?.let { key to it }
}.toMap()
