/*
 * Decides whether stored session metadata may be reused, and returns a decision instead of
 * throwing.
 */
package com.talvira.desktop.core.integration

object ProductionStoredSessionPolicy {
    fun evaluate(
        metadata: ProductionStoredSessionMetadata,
        expected: DesktopStorageBinding = ProductionDesktopDataChannel.storageBinding,
    ): ProductionStoredSessionDecision {
        // Checks run in order, so metadata that lacks both a binding and the right protocol
        // reports MissingStorageBinding.
        val binding = metadata.storageBinding
            ?: return ProductionStoredSessionDecision.Rejected(
                ProductionStoredSessionRejection.MissingStorageBinding,
            )
        // Any selected protocol other than PROTOCOL_VERSION is rejected before the binding is
        // compared.
        if (metadata.selectedProtocol != ProductionDesktopDataChannel.PROTOCOL_VERSION) {
            return ProductionStoredSessionDecision.Rejected(
                ProductionStoredSessionRejection.Protocol3Required,
            )
        }
        if (binding != expected) {
            return ProductionStoredSessionDecision.Rejected(
                ProductionStoredSessionRejection.StorageBindingMismatch,
            )
        }
        return ProductionStoredSessionDecision.Accepted
    }
}
