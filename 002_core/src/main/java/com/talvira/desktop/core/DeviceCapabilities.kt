/*
 * Describes which features a client reports or supports; the Desktop preset pairs the Windows
 * platform with realtime and tray support but no location or battery reporting.
 */
package com.talvira.desktop.core

data class DeviceCapabilities(
    val platform: ClientPlatform,
    val reportsLocation: Boolean,
    val reportsBattery: Boolean,
    val supportsRealtime: Boolean,
    val supportsTrayMode: Boolean,
) {
    companion object {
        val Desktop = DeviceCapabilities(
            platform = ClientPlatform.WindowsDesktop,
            reportsLocation = false,
            reportsBattery = false,
            supportsRealtime = true,
            supportsTrayMode = true,
        )
    }
}
