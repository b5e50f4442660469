/*
 * Launches the interactive MSI install command, running it from the directory that holds the
 * command's last argument.
 */
package com.talvira.desktop

import java.nio.file.Path

internal object SystemDesktopMsiInstallerLauncher : DesktopMsiInstallerLauncher {
    override fun launchInteractive(msiPath: Path) {
        val command = interactiveMsiCommand(msiPath)
        val exactPath = Path.of(command.last())
        ProcessBuilder(command)
            .directory(exactPath.parent.toFile())
            .start()
    }
}
