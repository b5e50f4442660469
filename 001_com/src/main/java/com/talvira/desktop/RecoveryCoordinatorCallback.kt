/*
 * Adapts the runtime into a function value that passes each recovery trigger to
 * requestTransitionRecovery.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.DesktopRecoveryTrigger

internal class RecoveryCoordinatorCallback(
    private val receiver: DesktopQaRuntime,
) : (DesktopRecoveryTrigger) -> Unit {
    override fun invoke(trigger: DesktopRecoveryTrigger) = receiver.requestTransitionRecovery(trigger)
}
