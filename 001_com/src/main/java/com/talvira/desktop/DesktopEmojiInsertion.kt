/*
 * Emoji text to insert, with a caret position counted in UTF-16 units.
 */
package com.talvira.desktop

data class DesktopEmojiInsertion(
    val text: String,
    val caretUtf16: Int,
)
