/*
 * Converts between latitude/longitude and Web Mercator pixel coordinates for a world of 256-pixel
 * tiles at a given zoom. worldPoint and geoPoint are inverse formulas. clamp and visibleTiles wrap
 * horizontally and bound vertically. visibleTiles lists the tile keys covering a viewport centred
 * on a world point.
 */
package com.talvira.desktop

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

internal object DesktopMapProjection {
    fun worldPoint(latitude: Double, longitude: Double, zoom: Int): DesktopMapPoint {
        require(latitude.isFinite() && longitude.isFinite() && zoom in 2..18)
        // Web Mercator latitude limit
        val clampedLatitude = latitude.coerceIn(-85.05112878, 85.05112878)
        // At zoom 2 the world is 256 * 4 = 1024 pixels square.
        val worldSize = 256.0 * 2.0.pow(zoom.toDouble())
        // For example, longitude 0 at zoom 2 gives x = 180 / 360 * 1024 = 512.
        val x = (longitude.coerceIn(-180.0, 180.0) + 180.0) / 360.0 * worldSize
        val radians = clampedLatitude * PI / 180.0
        // Latitude 0 gives y = worldSize / 2. The clamped latitude limit maps to the top and
        // bottom edges, and the coercion keeps rounding inside the world.
        val y = (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0 * worldSize
        return DesktopMapPoint(x, y.coerceIn(0.0, worldSize))
    }

    /**
     * Unlike worldPoint, this has no range checks. Pass the same zoom that produced the point.
     */
    fun geoPoint(point: DesktopMapPoint, zoom: Int): DesktopGeoPoint {
        val worldSize = 256.0 * 2.0.pow(zoom.toDouble())
        val longitude = point.x / worldSize * 360.0 - 180.0
        val latitude = atan(sinh(PI * (1.0 - 2.0 * point.y / worldSize))) * 180.0 / PI
        return DesktopGeoPoint(latitude = latitude, longitude = longitude)
    }

    fun clamp(point: DesktopMapPoint, zoom: Int): DesktopMapPoint {
        val worldSize = 256.0 * 2.0.pow(zoom.toDouble())
        // The double modulo maps negative x into [0, worldSize). For example, -10 at zoom 2
        // becomes 1014.
        val wrappedX = ((point.x % worldSize) + worldSize) % worldSize
        return DesktopMapPoint(x = wrappedX, y = point.y.coerceIn(0.0, worldSize))
    }

    fun visibleTiles(
        center: DesktopMapPoint,
        zoom: Int,
        viewport: androidx.compose.ui.unit.IntSize,
    ): Set<DesktopMapTileKey> {
        val width = viewport.width
        val height = viewport.height
        if (width <= 0 || height <= 0) return emptySet()
        // Tiles per axis, for example 4 at zoom 2.
        val tileCount = 1 shl zoom
        val left = center.x - width / 2.0
        val top = center.y - height / 2.0
        val right = center.x + width / 2.0
        val bottom = center.y + height / 2.0
        // Example: centre (512, 512), zoom 2, viewport 800x600. Then left 112 and right 912 give
        // columns 0..3, and top 212 and bottom 812 give rows 0..3.
        val minX = floor(left / 256.0).toInt()
        val maxX = floor(right / 256.0).toInt()
        // Rows are clipped to 0..tileCount-1 rather than wrapped.
        val minY = floor(top / 256.0).toInt().coerceAtLeast(0)
        val maxY = floor(bottom / 256.0).toInt().coerceAtMost(tileCount - 1)
        // The set removes duplicates when a viewport wider than the world wraps several raw
        // columns onto the same x.
        return buildSet {
            for (rawX in minX..maxX) {
                // Tiles wrap horizontally around the world
                val x = ((rawX % tileCount) + tileCount) % tileCount
                for (y in minY..maxY) add(DesktopMapTileKey(zoom = zoom, x = x, y = y))
            }
        }
    }
}
