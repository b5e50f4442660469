package com.talvira.desktop

import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.ProductionDesktopPreflight
import com.talvira.desktop.core.storage.DataProtector
import java.nio.file.Path

/**
 * Runs the core production preflight and loads the channel-bound local preferences. Any failure
 * is reported as ProductionDesktopLocalPreflightException.
 */
internal object ProductionDesktopLocalPreflight {
    fun run(
        applicationRoot: Path = BoundDesktopDataRoot.defaultApplicationRoot(),
        protector: DataProtector = DataProtector.platformDefault(),
    ): ProductionDesktopLocalPreflightResult = try {
        val core = ProductionDesktopPreflight.run(applicationRoot, protector)
        val paths = core.dataRoot.paths
        val binding = core.dataRoot.storageBinding
        ProductionDesktopLocalPreflightResult(
            core = core,
            audioPreferences = FileDesktopAudioPreferenceStore(paths.audioPreferences, binding).load(),
            notificationSettings = BoundNotificationPrivacyFile(paths.notificationPreferences, binding).load(),
            uiPreferences = FileDesktopUiPreferenceStore(paths.uiPreferences, binding).load(),
        )
    } catch (error: ProductionDesktopLocalPreflightException) {
        throw error
    } catch (error: Exception) {
        throw ProductionDesktopLocalPreflightException("Production Desktop local state is unavailable", error)
    }
}
