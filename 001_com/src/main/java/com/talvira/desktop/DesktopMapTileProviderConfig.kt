/*
 * Checks a tile server's HTTPS base URI and user agent once, at construction. It then builds each
 * tile's PNG address by resolving zoom/x/y against that base.
 */
package com.talvira.desktop

import java.net.URI

internal data class DesktopMapTileProviderConfig(
    val baseUri: URI,
    val userAgent: String,
) {
    init {
        require(baseUri.scheme.equals("https", ignoreCase = true)) { "Map tile provider must use HTTPS" }
        require(baseUri.host?.isNotBlank() == true) { "Map tile provider host is missing" }
        require(baseUri.userInfo == null && baseUri.query == null && baseUri.fragment == null) {
            "Map tile provider URI contains unsupported authority or suffix data"
        }
        // URI.resolve replaces the last path segment, so a base ending in /tiles would turn
        // 3/4/5.png into /3/4/5.png instead of /tiles/3/4/5.png.
        require(baseUri.path.endsWith('/')) { "Map tile provider base path must end with a slash" }
        require(userAgent.isNotBlank() && userAgent.length <= 160) { "Map tile provider user agent is invalid" }
    }

    fun tileUri(key: DesktopMapTileKey): URI {
        requireValidMapTileKey(key)
        return baseUri.resolve("${key.zoom}/${key.x}/${key.y}.png")
    }
}
