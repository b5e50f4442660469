package com.talvira.desktop

import java.nio.file.Path

/**
 * As a fun interface, it can be supplied as a lambda, for example to replace process launching.
 */
fun interface DesktopMsiInstallerLauncher {
    fun launchInteractive(msiPath: Path)
}
