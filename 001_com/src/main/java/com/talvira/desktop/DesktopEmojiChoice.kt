/*
 * An emoji glyph paired with the text it can be searched by.
 */
package com.talvira.desktop

data class DesktopEmojiChoice(
    val glyph: String,
    val searchTerms: String,
)
