package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession

/**
 * The generated equals compares recoveryCode by reference, and copy() shares the array, so close()
 * wipes every copy.
 */
data class RegisteredQaAccount(
    val session: DesktopSession,
    private val recoveryCode: CharArray,
) : AutoCloseable {

    // Hands the block a temporary copy of the code and wipes it afterwards.
    fun <T> useRecoveryCode(block: (CharArray) -> T): T {
        val copy = recoveryCode.copyOf()
        return try {
            block(copy)
        } finally {
            copy.fill('\u0000')
        }
    }

    override fun close() {
        recoveryCode.fill('\u0000')
    }
}
