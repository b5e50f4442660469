/*
 * Loads map tile images by key from a disk cache and falls back to the provider when a cached file
 * is missing, unreadable or undecodable. Fetched bytes are written to a ".partial" sibling and
 * then atomically moved into place. A running byte total is kept in cachedDiskBytes, and once it
 * passes 64 MiB the companion prune deletes the oldest files. Any failure inside load makes it
 * return null.
 */
package com.talvira.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.jetbrains.skia.Image

internal class DesktopMapTileCache(
    private val root: Path = defaultMapCacheRoot(),
    private val provider: DesktopMapTileProvider = CurrentDesktopMapTileProvider,
) {
    /**
     * Running total of cache bytes; null means unknown, so the next write walks the whole tree to
     * recount it.
     */
    private var cachedDiskBytes: Long? = null

    // Tiles are limited to 512 KiB each; the on-disk cache is pruned above 64 MiB.
    @Synchronized
    fun load(key: DesktopMapTileKey): ImageBitmap? = runCatching {
        requireValidMapTileKey(key)
        // Layout is root/zoom/x/y.png, e.g. key (5, 3, 7) maps to root/5/3/7.png; validation runs
        // first so only in-range numbers form the path.
        val file = root.resolve(key.zoom.toString()).resolve(key.x.toString()).resolve("${key.y}.png")
        if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            val cached = runCatching {
                val size = Files.size(file)
                require(size in 1L..524_288L)
                Files.newInputStream(file).use { input ->
                    val read = input.readNBytes(524_289)
                    require(read.size.toLong() == size)
                    read
                }
            }.getOrNull()
            val image = cached?.let { bytes ->
                runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
            }
            if (image != null) return@runCatching image
            // A bad tile is removed so it is fetched again, and the total is cleared because it no
            // longer matches the disk.
            Files.deleteIfExists(file)
            cachedDiskBytes = null
        }

        val bytes = provider.fetch(key)
        require(bytes.size in 1..524_288) { "Map tile provider exceeded its byte contract" }
        val bytesBeforeWrite = cachedDiskBytes ?: mapCacheBytes(root)
        Files.createDirectories(file.parent)
        val temporary = file.resolveSibling("${file.fileName}.partial")
        try {
            Files.write(temporary, bytes)
            Files.move(
                temporary,
                file,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move the temporary is already gone, so this only cleans up after
            // a failed write or move.
            Files.deleteIfExists(temporary)
        }
        val bytesAfterWrite = bytesBeforeWrite + bytes.size
        // For example, 67,000,000 + 200,000 = 67,200,000 exceeds 67,108,864, so a prune runs and
        // its measured remainder becomes the new total.
        cachedDiskBytes = if (bytesAfterWrite > 67_108_864L) {
            pruneMapCache(root)
        } else {
            bytesAfterWrite
        }
        Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()

    companion object {
        internal fun defaultMapCacheRoot(): Path {
            val localAppData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                ?: System.getProperty("java.io.tmpdir")
            return Path.of(localAppData, "TalviRa", "map-tiles.v1")
        }

        private fun mapCacheBytes(root: Path): Long {
            if (!Files.isDirectory(root)) return 0L
            Files.walk(root).use { paths ->
                return paths
                    .filter { Files.isRegularFile(it) }
                    .mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }
                    .sum()
            }
        }

        // Deletes the oldest files until the cache fits again; returns the remaining size.
        private fun pruneMapCache(root: Path): Long {
            if (!Files.isDirectory(root)) return 0L
            val files = Files.walk(root).use { paths ->
                paths.filter { Files.isRegularFile(it) }.toList()
            }
            var totalBytes = files.sumOf { runCatching { Files.size(it) }.getOrDefault(0L) }
            if (totalBytes <= 67_108_864L) return totalBytes
            files
                .sortedBy { runCatching { Files.getLastModifiedTime(it).toMillis() }.getOrDefault(0L) }
                .forEach { file ->
                    if (totalBytes <= 67_108_864L) return totalBytes
                    val bytes = runCatching { Files.size(file) }.getOrDefault(0L)
                    // Only successful deletions lower the total, so it can stay above the limit
                    // when deletions fail.
                    if (runCatching { Files.deleteIfExists(file) }.getOrDefault(false)) {
                        totalBytes -= bytes
                    }
                }
            return totalBytes
        }
    }
}
