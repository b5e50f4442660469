package com.talvira.desktop

import java.net.URI

/**
 * The map tile server is a setting: the system property `talvira.mapTiles.baseUrl` or the
 * environment variable `MELRONEX_MAP_TILES_BASE_URL` (an https base ending in "/"). Without it no
 * tiles are fetched and the map shows without tiles.
 */
internal object CurrentDesktopMapTileProvider : DesktopMapTileProvider {
    const val BASE_URL_PROPERTY = "talvira.mapTiles.baseUrl"
    const val BASE_URL_ENVIRONMENT = "MELRONEX_MAP_TILES_BASE_URL"

    private val configured: DesktopMapTileProvider? by lazy {
        val baseUrl = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: System.getenv(BASE_URL_ENVIRONMENT)?.takeIf { it.isNotBlank() }
            ?: return@lazy null
        HttpDesktopMapTileProvider(DesktopMapTileProviderConfig(URI.create(baseUrl.trim()), "Blooming K Desktop"))
    }

    override fun fetch(key: DesktopMapTileKey): ByteArray =
        (configured ?: throw IllegalStateException("Map tile server is not configured")).fetch(key)
}
