/*
 * Internal result: the bound data root plus protocol 3 session and capability-refresh flags.
 */
package com.talvira.desktop.core.integration

internal data class ProductionDesktopPreflightResult(
    val dataRoot: BoundDesktopDataRoot,
    val storedProtocol3SessionPresent: Boolean,
    val capabilityRefreshRequired: Boolean,
)
