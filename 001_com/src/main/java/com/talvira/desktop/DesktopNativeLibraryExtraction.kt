/*
 * Creates native-cache/jna under the application data root for JNA extraction and sets jna.tmpdir
 * to it. prepare rejects links and special files, restricts each directory to its owner, and
 * checks that the real cache path lies inside the real root before it sets the property.
 */
package com.talvira.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermissions
import java.util.EnumSet

object DesktopNativeLibraryExtraction {
    const val JNA_TEMP_PROPERTY = "jna.tmpdir"
    private const val NATIVE_CACHE_DIRECTORY = "native-cache"
    private const val JNA_DIRECTORY = "jna"

    fun prepare(applicationRoot: Path): Path {
        val root = applicationRoot.toAbsolutePath().normalize()
        Files.createDirectories(root)
        root.requirePlainDirectory("Desktop application data root")
        val canonicalRoot = root.toRealPath()
        val nativeCache = root.resolve(NATIVE_CACHE_DIRECTORY)
        val jnaCache = nativeCache.resolve(JNA_DIRECTORY)
        Files.createDirectories(jnaCache)
        listOf(nativeCache, jnaCache).forEach { directory ->
            directory.requirePlainDirectory("Desktop native library cache")
            directory.restrictToCurrentOwner()
        }
        val canonicalCache = jnaCache.toRealPath()
        // If this check fails, an IllegalArgumentException is thrown and jna.tmpdir is left unset.
        require(canonicalCache.startsWith(canonicalRoot)) {
            "Desktop native library cache escaped the application data root"
        }
        System.setProperty(JNA_TEMP_PROPERTY, canonicalCache.toString())
        return canonicalCache
    }

    private fun Path.requirePlainDirectory(label: String) {
        // NOFOLLOW_LINKS makes a symbolic link report as a link instead of as its target, so a
        // linked directory fails the check.
        val attributes = Files.readAttributes(this, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(attributes.isDirectory && !attributes.isSymbolicLink && !attributes.isOther) {
            "$label must be a plain local directory"
        }
    }

    private fun Path.restrictToCurrentOwner() {
        val acl = Files.getFileAttributeView(this, AclFileAttributeView::class.java)
        if (acl == null) {
            // Off Windows the cache directories get POSIX owner-only permissions instead.
            Files.setPosixFilePermissions(this, PosixFilePermissions.fromString("rwx------"))
            return
        }
        // This replaces the whole ACL with one entry that gives the owner every permission.
        val desired = listOf(
            AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(Files.getOwner(this))
                .setPermissions(EnumSet.allOf(AclEntryPermission::class.java))
                .build(),
        )
        // The ACL is written only when it differs, so repeated runs make no update.
        if (acl.acl != desired) acl.acl = desired
    }
}
