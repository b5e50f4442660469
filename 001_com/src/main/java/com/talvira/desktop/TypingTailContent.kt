/*
 * Separates a stored conversation message from a transient typing placeholder.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.QaConversationEntry

internal sealed interface TypingTailContent {
    data class Durable(val message: QaConversationEntry) : TypingTailContent
    data object Typing : TypingTailContent
}
