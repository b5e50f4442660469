/*
 * Lists the states of sending a voice message, including waiting to retry.
 */
package com.talvira.desktop

internal enum class DesktopVoiceSendPhase {
    Idle,
    Sending,
    QueuedForRetry,
}
