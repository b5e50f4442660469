/*
 * Fixed production channel identity: its id, protocol version, API origin and storage binding.
 */
package com.talvira.desktop.core.integration

import java.net.URI

object ProductionDesktopDataChannel {
    const val CHANNEL_ID = "production-v3"
    const val PROTOCOL_VERSION = 3
    /**
     * Read once, when this object is initialized.
     */
    val API_ORIGIN: URI = ProductionNetworkConfig.apiAuthority
    /**
     * A getter, so DesktopDataChannel.production() is called again on every access.
     */
    val storageBinding: DesktopStorageBinding
        get() = DesktopDataChannel.production().storageBinding
}
