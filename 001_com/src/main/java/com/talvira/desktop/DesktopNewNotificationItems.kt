/*
 * Groups new message entries and signals into one value; both lists default to empty.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.QaConversationEntry
import com.talvira.desktop.core.integration.QaSignal

internal data class DesktopNewNotificationItems(
    val messages: List<QaConversationEntry> = emptyList(),
    val signals: List<QaSignal> = emptyList(),
)
