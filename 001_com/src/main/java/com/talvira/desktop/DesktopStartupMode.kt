/*
 * Distinguishes startup modes: normal product, product autostart, or an installed isolated QA run
 * carrying its launch request.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.InstalledQaLaunchRequest

internal sealed interface DesktopStartupMode {
    data object Product : DesktopStartupMode
    data object ProductAutostart : DesktopStartupMode
    data class InstalledIsolatedQa(val request: InstalledQaLaunchRequest) : DesktopStartupMode
}
