/*
 * Refuses interactive MSI launches by throwing IllegalStateException for any path.
 */
package com.talvira.desktop

import java.nio.file.Path

internal object DisabledDesktopMsiInstallerLauncher : DesktopMsiInstallerLauncher {
    override fun launchInteractive(msiPath: Path) {
        error("Interactive MSI launch is disabled for this updater authority")
    }
}
