/*
 * Result of a coordinator call: the commands to send and whether the indicators changed.
 */
package com.talvira.desktop.core.integration

internal data class QaTypingMutation(
    val commands: List<QaTypingCommand> = emptyList(),
    val presentationChanged: Boolean = false,
)
