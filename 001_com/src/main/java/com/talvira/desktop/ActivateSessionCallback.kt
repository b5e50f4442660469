/*
 * Adapts the runtime into a function value that passes each session to
 * acceptRepositoryRefreshedSession.
 */
package com.talvira.desktop

import com.talvira.desktop.core.storage.DesktopSession

internal class ActivateSessionCallback(
    private val runtime: DesktopQaRuntime,
) : (DesktopSession) -> Unit {
    override fun invoke(session: DesktopSession) {
        runtime.acceptRepositoryRefreshedSession(session)
    }
}
