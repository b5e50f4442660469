/*
 * Declares each drawable as a lazily built DrawableResource hanging off Res.drawable and pointing
 * at a PNG under the MD prefix. A collector function registers all of them by name for the tables
 * in ActualResourceCollectors.
 */
@file:OptIn(InternalResourceApi::class)

package melronex.desktopapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared prefix for every path in this file. It must match the prefix that Res uses in readBytes
 * and getUri.
 */
private const val MD: String = "composeResources/melronex.desktopapp.generated.resources/"

/**
 * The annotation goes on the lazy delegate, not on the property value. Each property below carries
 * its own hash.
 */
@delegate:ResourceContentHash(hash = -1621647080)
internal val Res.drawable.blooming_k_full_dark: DrawableResource by lazy {
    // The id has a "drawable:" prefix. A single ResourceItem with an empty qualifier set is the
    // only variant, so the same file is used under any locale, theme or density.
    DrawableResource("drawable:blooming_k_full_dark", setOf(
      ResourceItem(setOf(), "${MD}drawable/blooming_k_full_dark.png", -1, -1),
    ))
}

@delegate:ResourceContentHash(hash = 1765974109)
internal val Res.drawable.blooming_k_full_light: DrawableResource by lazy {
    DrawableResource("drawable:blooming_k_full_light", setOf(
      ResourceItem(setOf(), "${MD}drawable/blooming_k_full_light.png", -1, -1),
    ))
}

@delegate:ResourceContentHash(hash = -72786216)
internal val Res.drawable.blooming_k_header_dark_wordmark: DrawableResource by lazy {
    DrawableResource("drawable:blooming_k_header_dark_wordmark", setOf(
      ResourceItem(setOf(), "${MD}drawable/blooming_k_header_dark_wordmark.png", -1, -1),
    ))
}

@delegate:ResourceContentHash(hash = -1075727008)
internal val Res.drawable.blooming_k_header_light_wordmark: DrawableResource by lazy {
    DrawableResource("drawable:blooming_k_header_light_wordmark", setOf(
      ResourceItem(setOf(), "${MD}drawable/blooming_k_header_light_wordmark.png", -1, -1),
    ))
}

@delegate:ResourceContentHash(hash = -832338397)
internal val Res.drawable.blooming_k_symbol_dark: DrawableResource by lazy {
    DrawableResource("drawable:blooming_k_symbol_dark", setOf(
      ResourceItem(setOf(), "${MD}drawable/blooming_k_symbol_dark.png", -1, -1),
    ))
}

@delegate:ResourceContentHash(hash = 824287709)
internal val Res.drawable.blooming_k_symbol_light: DrawableResource by lazy {
    DrawableResource("drawable:blooming_k_symbol_light", setOf(
      ResourceItem(setOf(), "${MD}drawable/blooming_k_symbol_light.png", -1, -1),
    ))
}

@delegate:ResourceContentHash(hash = 1665214597)
internal val Res.drawable.blooming_k_tray: DrawableResource by lazy {
    DrawableResource("drawable:blooming_k_tray", setOf(
      ResourceItem(setOf(), "${MD}drawable/blooming_k_tray.png", -1, -1),
    ))
}

@delegate:ResourceContentHash(hash = 742591930)
internal val Res.drawable.blooming_k_tray_on_dark: DrawableResource by lazy {
    DrawableResource("drawable:blooming_k_tray_on_dark", setOf(
      ResourceItem(setOf(), "${MD}drawable/blooming_k_tray_on_dark.png", -1, -1),
    ))
}

@delegate:ResourceContentHash(hash = 912381122)
internal val Res.drawable.chat_science_wallpaper: DrawableResource by lazy {
    DrawableResource("drawable:chat_science_wallpaper", setOf(
      ResourceItem(setOf(), "${MD}drawable/chat_science_wallpaper.png", -1, -1),
    ))
}

/**
 * Keys are the bare names without the "drawable:" prefix. Reading each property here forces its
 * lazy initialization, so all nine resources are created when the table is first built.
 */
@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("blooming_k_full_dark", Res.drawable.blooming_k_full_dark)
  map.put("blooming_k_full_light", Res.drawable.blooming_k_full_light)
  map.put("blooming_k_header_dark_wordmark", Res.drawable.blooming_k_header_dark_wordmark)
  map.put("blooming_k_header_light_wordmark", Res.drawable.blooming_k_header_light_wordmark)
  map.put("blooming_k_symbol_dark", Res.drawable.blooming_k_symbol_dark)
  map.put("blooming_k_symbol_light", Res.drawable.blooming_k_symbol_light)
  map.put("blooming_k_tray", Res.drawable.blooming_k_tray)
  map.put("blooming_k_tray_on_dark", Res.drawable.blooming_k_tray_on_dark)
  // A drawable added above but not added here can still be used directly, but it will not appear
  // in allDrawableResources.
  map.put("chat_science_wallpaper", Res.drawable.chat_science_wallpaper)
}
