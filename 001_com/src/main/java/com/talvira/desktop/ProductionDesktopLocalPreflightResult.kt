/*
 * Bundles the core preflight result with the desktop audio, notification and UI preferences loaded
 * alongside it.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.ProductionDesktopPreflightResult

internal data class ProductionDesktopLocalPreflightResult(
    val core: ProductionDesktopPreflightResult,
    val audioPreferences: DesktopAudioPreferences,
    val notificationSettings: DesktopNotificationSettings,
    val uiPreferences: DesktopUiPreferences,
)
