package com.talvira.desktop

/**
 * Source of encoded map tile images.
 */
internal interface DesktopMapTileProvider {
    /**
     * Must return 1 to 524,288 bytes. Load returns null for anything else and for any exception.
     */
    fun fetch(key: DesktopMapTileKey): ByteArray
}
