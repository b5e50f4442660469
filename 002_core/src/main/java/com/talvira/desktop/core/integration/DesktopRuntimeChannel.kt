/*
 * Lists the two channels a runtime selection can pick.
 */
package com.talvira.desktop.core.integration

internal enum class DesktopRuntimeChannel {
    ProductionV3,
    IsolatedQa,
}
