/*
 * Selects whether scrolling to a conversation's end jumps instantly or animates.
 */
package com.talvira.desktop

internal enum class ConversationTailScrollMode {
    Immediate,
    Animated,
}
