/*
 * Lists the typing actions, each paired with its lowercase wire string.
 */
package com.talvira.desktop.core.integration

internal enum class QaTypingAction(val wireValue: String) {
    Start("start"),
    Refresh("refresh"),
    Stop("stop"),
}
