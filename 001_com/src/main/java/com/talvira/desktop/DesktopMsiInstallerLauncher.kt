/*
 * Builds the msiexec install command only for an existing regular file ending in .msi. Any other
 * path makes require throw IllegalArgumentException.
 */
package com.talvira.desktop

import java.nio.file.Files
import java.nio.file.Path

fun interface DesktopMsiInstallerLauncher {
    fun launchInteractive(msiPath: Path)
}

fun interactiveMsiCommand(msiPath: Path): List<String> {
    val exact = msiPath.toAbsolutePath().normalize()
    require(Files.isRegularFile(exact)) { "Verified MSI is unavailable" }
    require(exact.fileName.toString().endsWith(".msi", ignoreCase = true)) { "Verified updater artifact is not an MSI" }
    return listOf("msiexec.exe", "/i", exact.toString())
}
