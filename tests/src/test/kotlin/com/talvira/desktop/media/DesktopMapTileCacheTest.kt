/*
 * Checks map projection maths and the disk-backed tile cache. The projection round-trips a
 * coordinate, and the set of visible tiles wraps across the world's horizontal edge. Through
 * loadCachedTiles, a tile is fetched from the provider once, written to disk and then read back
 * from disk, while out-of-range keys are dropped.
 */
package com.talvira.desktop.media

import androidx.compose.ui.unit.IntSize
import com.talvira.desktop.DesktopMapPoint
import com.talvira.desktop.DesktopMapProjection
import com.talvira.desktop.DesktopMapTileCache
import com.talvira.desktop.DesktopMapTileKey
import com.talvira.desktop.DesktopMapTileProvider
import com.talvira.desktop.loadCachedTiles
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopMapTileCacheTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `projection round-trips and visible tiles wrap around the world`() {
        // At zoom 12, converting to a world point and back must stay within 1e-6 degrees.
        val point = DesktopMapProjection.worldPoint(55.75, 37.62, 12)
        val geo = DesktopMapProjection.geoPoint(point, 12)
        assertTrue(abs(geo.latitude - 55.75) < 1e-6 && abs(geo.longitude - 37.62) < 1e-6)
        // Zoom 2 has 4 tiles per axis. A 300-wide view around world x 0 reaches left past the
        // edge, so columns 3 and 0 appear. With 256-pixel tiles, y 512 plus or minus 50 covers
        // rows 1 and 2.
        val tiles = DesktopMapProjection.visibleTiles(DesktopMapPoint(0.0, 512.0), 2, IntSize(300, 100))
        assertEquals(setOf(3, 0), tiles.map { it.x }.toSet())
        assertEquals(setOf(1, 2), tiles.map { it.y }.toSet())
    }

    @Test
    fun `tiles are fetched once then served from disk and invalid keys are refused`() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val fetched = mutableListOf<DesktopMapTileKey>()
        val cache = DesktopMapTileCache(dir, object : DesktopMapTileProvider {
            override fun fetch(key: DesktopMapTileKey): ByteArray = png.also { fetched += key }
        })
        // Zoom 3 has 8 columns, so x 5 is valid and x 8 is out of range. The zoom 1 key is refused
        // even though 0,0 fits its 2-by-2 grid.
        val valid = DesktopMapTileKey(zoom = 3, x = 5, y = 2)
        val invalid = setOf(DesktopMapTileKey(zoom = 3, x = 8, y = 0), DesktopMapTileKey(zoom = 1, x = 0, y = 0))

        assertEquals(setOf(valid), loadCachedTiles(setOf(valid) + invalid, cache).keys)
        assertEquals(256, loadCachedTiles(setOf(valid), cache).getValue(valid).width)
        // The provider records one fetch across both loads, so the second load was served from
        // disk.
        assertEquals(listOf(valid), fetched)
        // Tiles are stored as zoom/x/y.png under the cache directory.
        assertTrue(Files.isRegularFile(dir.resolve("3/5/2.png")))
    }
}
