/*
 * Result of trying to become the single running instance: Owner wraps the held owner handle, while
 * Secondary keeps what it needs to build an activation client aimed at the existing owner.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DataProtector
import java.nio.file.Path

/** Either owns the instance or becomes a secondary activation client. */
internal sealed interface DesktopInstanceLaunch {
    class Owner(val handle: DesktopInstanceOwner) : DesktopInstanceLaunch
    class Secondary(
        private val metadataPath: Path,
        private val protectorFactory: () -> DataProtector,
        private val canonicalDataDirectory: Path,
    ) : DesktopInstanceLaunch {
        /**
         * Builds a fresh client on each call; the default wait is 2,000 ms.
         */
        fun activate(timeoutMillis: Int = 2_000): DesktopActivationResult {
            val client = DesktopActivationClient(metadataPath, protectorFactory, canonicalDataDirectory)
            return client.activate(timeoutMillis)
        }
    }
}
