/*
 * A no-argument function value that forwards each call to requestDeltaSync.
 */
package com.talvira.desktop

internal class DeltaWatchdogCallback(
    private val runtime: DesktopQaRuntime,
) : () -> Unit {
    override fun invoke() = runtime.requestDeltaSync()
}
