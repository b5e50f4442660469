/*
 * Names the event that made the coordinator request recovery.
 */
package com.talvira.desktop.core.integration

internal enum class DesktopRecoveryTrigger {
    SystemResume,
    NetworkReturned,
    LargeClockGap,
}
