/*
 * Lists the two states a handoff can be in, declared with PREPARED before CLAIMED.
 */
package com.talvira.desktop.core.integration

enum class WindowsUpdateHandoffStatus {
    PREPARED,
    CLAIMED,
}
