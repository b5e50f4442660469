/*
 * Groups Compose colors into one palette: base surfaces, text, presence and status tones, plus
 * four voice-player colors; as a data class, equal palettes compare equal and copy() can change
 * single entries.
 */
package com.talvira.desktop

import androidx.compose.ui.graphics.Color

internal data class DesktopColors(
    val background: Color,
    val header: Color,
    val surface: Color,
    val primary: Color,
    val onPrimary: Color,
    val success: Color,
    val presenceOnline: Color,
    val presenceInApp: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val warning: Color,
    val danger: Color,
    val incomingBubble: Color,
    val focus: Color,
    val voicePlayerSurface: Color,
    val voicePlayerText: Color,
    val voicePlayerAccent: Color,
    val voicePlayerTrack: Color
)
