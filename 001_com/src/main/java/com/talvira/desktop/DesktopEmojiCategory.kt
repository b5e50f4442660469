/*
 * A titled group of emoji choices.
 */
package com.talvira.desktop

data class DesktopEmojiCategory(
    val title: String,
    val choices: List<DesktopEmojiChoice>,
)
