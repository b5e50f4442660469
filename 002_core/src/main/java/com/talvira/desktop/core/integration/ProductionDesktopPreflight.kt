package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DataProtector
import com.talvira.desktop.core.storage.DpapiSessionStore
import java.nio.file.Path
import java.time.Instant

/**
 * Local checks before the production channel starts: binds the production-v3 data root and loads
 * its protected session. A stored session from another channel or protocol throws. No network.
 */
internal object ProductionDesktopPreflight {
    fun run(
        applicationRoot: Path = BoundDesktopDataRoot.defaultApplicationRoot(),
        protector: DataProtector = DataProtector.platformDefault(),
        now: Instant = Instant.now(),
    ): ProductionDesktopPreflightResult {
        val dataRoot = BoundDesktopDataRoot.openProduction(applicationRoot)
        val session = DpapiSessionStore(dataRoot.paths.session, protector, dataRoot.storageBinding).load()
        return try {
            val refreshRequired = session != null &&
                ProductionProtocolV3Policy.capabilityFreshness(
                    ProductionProtocolV3Policy.requireStoredSession(session, now),
                    now,
                ) == ProductionCapabilityFreshness.RefreshRequired
            ProductionDesktopPreflightResult(dataRoot, session != null, refreshRequired)
        } finally {
            session?.close()
        }
    }
}
