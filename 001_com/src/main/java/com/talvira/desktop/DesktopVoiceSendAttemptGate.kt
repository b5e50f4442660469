/*
 * Admits at most one send command at a time, keyed by its id and held in one atomic reference
 * shared across threads.
 */
package com.talvira.desktop

import java.util.concurrent.atomic.AtomicReference

internal class DesktopVoiceSendAttemptGate {
    private val activeCommandId = AtomicReference<String?>(null)

    fun tryStart(commandId: String): Boolean {
        require(commandId.isNotBlank())
        return activeCommandId.compareAndSet(null, commandId)
    }

    fun isActive(commandId: String): Boolean = activeCommandId.get() == commandId

    fun finish(commandId: String) {
        // A finish with a stale id leaves a newer command's claim untouched.
        activeCommandId.compareAndSet(commandId, null)
    }

    fun clear() {
        activeCommandId.set(null)
    }
}
