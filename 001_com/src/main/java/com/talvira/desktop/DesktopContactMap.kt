/*
 * Shows contacts' shared locations on a pannable, zoomable tile map. Zoom, a world-pixel centre,
 * the measured viewport and the loaded tiles are kept as remembered state. Each recomposition
 * works out the visible tile keys from these, and a keyed effect loads only the missing ones from
 * DesktopMapTileCache on the IO dispatcher. A Canvas draws the 256-pixel tiles and marker dots,
 * with labels, empty-state text and zoom buttons laid over it as composables.
 */
package com.talvira.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.QaLocationSnapshot
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each missing key is looked up once and only hits are kept, so a tile the cache cannot load is
 * left out of the result. It is requested again the next time the visible set changes.
 */
internal fun loadCachedTiles(
    missing: Set<DesktopMapTileKey>,
    cache: DesktopMapTileCache
): Map<DesktopMapTileKey, ImageBitmap> = missing.mapNotNull { key ->
    cache.load(key)?.let { key to it }
}.toMap()

private const val DESKTOP_MAP_MIN_ZOOM = 2
private const val DESKTOP_MAP_MAX_ZOOM = 18
private const val DESKTOP_MAP_LOCATION_ZOOM = 12

/**
 * Map of the contacts' last locations: tiles from DesktopMapTileCache (none when no tile server is
 * set), a marker per location, drag to pan, wheel or +/− to zoom.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun DesktopContactMap(
    locations: List<QaLocationSnapshot>,
    modifier: Modifier = Modifier,
    cache: DesktopMapTileCache = remember { DesktopMapTileCache() },
) {
    val colors = LocalDesktopColors.current
    var zoom by remember { mutableStateOf(if (locations.isEmpty()) DESKTOP_MAP_MIN_ZOOM else DESKTOP_MAP_LOCATION_ZOOM) }
    // With no locations the centre is the middle of the world: at zoom 2 the world is 256*4 = 1024
    // pixels wide, giving a centre of (512, 512).
    var center by remember {
        mutableStateOf(
            locations.firstOrNull()
                ?.let { DesktopMapProjection.worldPoint(it.latitude, it.longitude, zoom) }
                ?: DesktopMapPoint(x = 256.0 * (1 shl zoom) / 2.0, y = 256.0 * (1 shl zoom) / 2.0),
        )
    }
    // Locations that arrive after the map opened centre it once.
    var centred by remember { mutableStateOf(locations.isNotEmpty()) }
    // Keyed on emptiness, this runs when locations first become non-empty. The centred flag is
    // never reset, so the recentring happens at most once and later updates do not move a view the
    // user has panned.
    LaunchedEffect(locations.isNotEmpty()) {
        val first = locations.firstOrNull()
        if (!centred && first != null) {
            zoom = DESKTOP_MAP_LOCATION_ZOOM
            center = DesktopMapProjection.worldPoint(first.latitude, first.longitude, zoom)
            centred = true
        }
    }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var tiles by remember { mutableStateOf(emptyMap<DesktopMapTileKey, ImageBitmap>()) }
    val visible = DesktopMapProjection.visibleTiles(center, zoom, viewport)

    // Restarts whenever the visible set changes, cancelling any load still running. Tiles that are
    // no longer visible are dropped and ones already held are reused, so only new keys reach the
    // cache.
    LaunchedEffect(visible) {
        val kept = tiles.filterKeys(visible::contains)
        // Cache loads run on Dispatchers.IO, off the UI thread.
        val loaded = withContext(Dispatchers.IO) { loadCachedTiles(visible - kept.keys, cache) }
        tiles = kept + loaded
    }

    // Zoom is held to 2..18 and no-op requests return early, so pressing + at zoom 18 changes
    // nothing.
    fun zoomTo(next: Int) {
        val bounded = next.coerceIn(DESKTOP_MAP_MIN_ZOOM, DESKTOP_MAP_MAX_ZOOM)
        if (bounded == zoom) return
        // The geographic centre stays where it was.
        val geo = DesktopMapProjection.geoPoint(center, zoom)
        center = DesktopMapProjection.worldPoint(geo.latitude, geo.longitude, bounded)
        // Zoom is assigned only after the old value has been used to convert the centre; with the
        // two assignments swapped, the centre would be converted at the wrong zoom.
        zoom = bounded
    }

    val worldSize = 256.0 * 2.0.pow(zoom.toDouble())
    val markers = locations.map { location ->
        val point = DesktopMapProjection.worldPoint(location.latitude, location.longitude, zoom)
        // The nearest horizontal copy of the wrapped world is shown.
        var dx = point.x - center.x
        // Example: at zoom 2 the world is 1024 wide, so a dx of 900 becomes −124 and the marker is
        // drawn left of the centre.
        if (dx > worldSize / 2) dx -= worldSize
        if (dx < -worldSize / 2) dx += worldSize
        // Screen position is the offset from the centre plus half the viewport; y is not wrapped
        // because the world does not repeat vertically.
        location to Offset((dx + viewport.width / 2.0).toFloat(), (point.y - center.y + viewport.height / 2.0).toFloat())
    }

    Box(
        modifier = modifier
            .clipToBounds()
            .background(colors.surface)
            .border(1.dp, colors.line)
            .onSizeChanged { viewport = it }
            .pointerInput(zoom) {
                detectDragGestures { change, amount ->
                    change.consume()
                    // The centre moves opposite to the drag so the content follows the pointer,
                    // and DesktopMapProjection.clamp then bounds it for the current zoom.
                    center = DesktopMapProjection.clamp(
                        DesktopMapPoint(x = center.x - amount.x, y = center.y - amount.y),
                        zoom,
                    )
                }
            }
            .onPointerEvent(PointerEventType.Scroll) { event ->
                val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                // Only the first change's vertical scroll counts: a negative delta zooms in one
                // step and a positive one zooms out. Events are consumed only when they were
                // handled.
                if (delta != 0f) {
                    zoomTo(if (delta < 0f) zoom + 1 else zoom - 1)
                    event.changes.forEach { it.consume() }
                }
            }
            .semantics { contentDescription = "Карта местоположений контактов" }
            .testTag("contact_map"),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // World-pixel coordinates of the viewport's top-left corner; a tile at column x
            // appears at x*256 − left on screen.
            val left = center.x - size.width / 2.0
            val top = center.y - size.height / 2.0
            val tileCount = 1 shl zoom
            // Columns are not clamped, so the world repeats horizontally; for example, left = −100
            // starts at column −1.
            for (rawX in floor(left / 256.0).toInt()..floor((left + size.width) / 256.0).toInt()) {
                // Rows are clamped to 0..tileCount−1, so space above or below the world stays
                // empty.
                for (y in floor(top / 256.0).toInt().coerceAtLeast(0)..floor((top + size.height) / 256.0).toInt().coerceAtMost(tileCount - 1)) {
                    // A double modulo brings any column into range, negatives included: with
                    // tileCount 4, rawX −1 gives ((−1 % 4) + 4) % 4 = 3.
                    val key = DesktopMapTileKey(zoom = zoom, x = ((rawX % tileCount) + tileCount) % tileCount, y = y)
                    val origin = Offset((rawX * 256.0 - left).toFloat(), (y * 256.0 - top).toFloat())
                    val tile = tiles[key]
                    if (tile != null) {
                        drawImage(tile, dstOffset = IntOffset(origin.x.roundToInt(), origin.y.roundToInt()), dstSize = IntSize(256, 256))
                    } else {
                        // A missing tile is drawn as a 1-pixel outline in the line colour, so the
                        // grid stays visible while tiles load or when none are cached.
                        drawRect(colors.line, topLeft = origin, size = Size(256f, 256f), style = androidx.compose.ui.graphics.drawscope.Stroke(1f))
                    }
                }
            }
            markers.forEach { (_, position) ->
                drawCircle(colors.onPrimary, radius = 9f, center = position)
                drawCircle(colors.primary, radius = 7f, center = position)
            }
        }
        // Labels are placed 12 px right of and 8 px above each marker centre and tagged with the
        // owner id for tests.
        markers.forEach { (location, position) ->
            Text(
                text = location.ownerLabel,
                color = colors.text,
                fontSize = 12.sp,
                modifier = Modifier
                    .offset { IntOffset(position.x.roundToInt() + 12, position.y.roundToInt() - 8) }
                    .background(colors.surface.copy(alpha = 0.85f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp)
                    .testTag("contact_map_marker_${location.ownerId}"),
            )
        }
        if (locations.isEmpty()) {
            Text(
                "Контакты пока не поделились местоположением",
                color = colors.muted,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        Column(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            TextButton(onClick = { zoomTo(zoom + 1) }, modifier = Modifier.testTag("contact_map_zoom_in")) { Text("+", color = colors.text) }
            TextButton(onClick = { zoomTo(zoom - 1) }, modifier = Modifier.testTag("contact_map_zoom_out")) { Text("−", color = colors.text) }
        }
    }
}
