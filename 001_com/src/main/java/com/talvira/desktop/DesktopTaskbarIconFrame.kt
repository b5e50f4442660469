package com.talvira.desktop

/** One paint state for the custom taskbar icon. */
data class DesktopTaskbarIconFrame(
    val phase: DesktopTaskbarIconPhase,
    val alpha: Float,
    val motionProgress: Float,
)
