/*
 * Names six outcomes: copied, cleared, user value kept, busy, unavailable, or failed.
 */
package com.talvira.desktop.core.integration

enum class RecoveryClipboardState {
    Copied,
    Cleared,
    PreservedUserValue,
    Busy,
    Unavailable,
    Failed,
}
