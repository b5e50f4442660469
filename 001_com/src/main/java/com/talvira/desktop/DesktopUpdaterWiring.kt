package com.talvira.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.WindowsUpdateTrustRegistry

/**
 * The program's updater. The isolated-QA channel takes the QA wrapper, keys and files of its
 * channel; production takes the production fetcher and keys, the application root's updater files
 * and the msiexec launcher. [state] follows onState; [onOffered] hears of each newly offered
 * version (the update notification); [onInstallerStarted] is set by the window so the program
 * exits once the installer runs. One check runs at start.
 */
internal class DesktopUpdaterWiring(
    qaConfig: IsolatedQaConfig?,
    dataRoot: BoundDesktopDataRoot,
    private val onOffered: (version: String) -> Unit = {},
) : AutoCloseable {
    var state by mutableStateOf<DesktopUpdaterUiState>(DesktopUpdaterUiState.Disabled)
        private set
    var onInstallerStarted: () -> Unit = {}
    private var offeredVersion: String? = null

    val updater: DesktopWindowsUpdater = if (qaConfig != null) {
        DesktopWindowsUpdater(
            config = qaConfig,
            dataRoot = dataRoot.canonicalChannelRoot,
            onState = ::publish,
        )
    } else {
        DesktopWindowsUpdater(
            config = null,
            dataRoot = dataRoot.canonicalApplicationRoot,
            onState = ::publish,
            wrapperFetcher = ProductionDesktopUpdaterWrapperFetcher(),
            trustRegistry = WindowsUpdateTrustRegistry.productionDefault(),
            allowLegacySchema1ForQa = false,
            installerLauncher = SystemDesktopMsiInstallerLauncher,
            onInstallerStarted = { onInstallerStarted() },
        )
    }

    init {
        updater.checkForUpdate()
    }

    private fun publish(next: DesktopUpdaterUiState) {
        if (next is DesktopUpdaterUiState.Offered && next.version != offeredVersion) {
            offeredVersion = next.version
            onOffered(next.version)
        }
        state = next
    }

    override fun close() = updater.close()
}

/** The banner slot: the ready banner while a verified update waits for a restart. */
@Composable
internal fun DesktopUpdaterBanner(updates: DesktopUpdaterWiring) {
    val ready = updates.state as? DesktopUpdaterUiState.Ready ?: return
    DesktopUpdateReadyBanner(
        version = ready.version,
        onRestart = updates.updater::confirmInstall,
        onLater = updates.updater::later,
    )
}
