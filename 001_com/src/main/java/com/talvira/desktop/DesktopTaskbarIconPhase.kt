package com.talvira.desktop

/** Current animation phase for the taskbar icon. */
enum class DesktopTaskbarIconPhase {
    Holding,
    EnteringStem,
    Hidden,
    ReturningFromRight,
}
